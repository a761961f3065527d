/*
 * Shows the words from a finished reading as a Compose list screen. onCreate reads the list type,
 * the serialized word list and the serialized document from intent extras, rebuilds the document,
 * then builds the view model with analytics and the words. The Compose content reads that view
 * model through getViewModel, so the view model must exist before setContent runs. The view model
 * is refreshed on every resume. The Up button returns to the reading screen or the main screen,
 * depending on a parent extra.
 */
package org.pridara.duchinese.views.lesson

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.NavUtils
import androidx.lifecycle.ViewModelProvider

import analytics.ReadWordsAnalytics

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.ArrayList

import org.pridara.duchinese.marquee.MarqueeActivity
import org.pridara.duchinese.marquee.ReadingDocument
import org.pridara.duchinese.models.json.FinishedReadingChartResponse
import org.pridara.duchinese.models.json.ReadWordList
import org.pridara.duchinese.views.MainActivity

import prefs.AppPrefs

import screens.ReadWordListView

import theme.AppTheme

import ui.LocalActivity

import user.UserManager

import wordlist.ReadWordListViewModel
import wordlist.ReadWordListViewModelFactory

class FinishedReadingWordsActivity
    : ComponentActivity() {

    // Null until initViewModel runs in onCreate. The non-null assertion inside setContent depends
    // on that order.
    private var viewModel: ReadWordListViewModel? = null

    private var document: ReadingDocument? = null

    companion object

    private fun loadDocument(content: String?) {
        // When deserialization yields null, the id, title and level extras are skipped and only a
        // non-fatal exception is recorded.
        document = ReadingDocument.deserialize(content, AppPrefs.getInstance(this))

        if (document != null) {
            document!!.docId = intent.getStringExtra("doc_id")
        }
        if (document != null) {
            document!!.title = intent.getStringExtra("doc_title")
        }
        if (document != null) {
            document!!.level = intent.getStringExtra("doc_level")
        }

        if (document == null) {
            reportMissingDocument()
        }
    }

    private fun initViewModel(words: List<FinishedReadingChartResponse.ReadWord>?,
                              document: ReadingDocument?,
                              listType: ReadWordListViewModel.ListType) {
        val userInfo = UserManager.getInstance(this)

        val analytics = ReadWordsAnalytics(userInfo, document)

        // Copies into a new mutable list. A missing list becomes empty, so the factory always gets
        // a list.
        val wordList: MutableList<FinishedReadingChartResponse.ReadWord> = ArrayList(words ?: listOf())

        val factory = ReadWordListViewModelFactory(analytics, wordList, listType)
        // ViewModelProvider keeps one instance per activity across configuration changes, so the
        // factory's arguments only matter when the instance is first created.
        viewModel = ViewModelProvider(this, factory)[ReadWordListViewModel::class.java]
    }

    fun getViewModel(): ReadWordListViewModel? {
        return viewModel
    }

    fun reportMissingDocument() {
        val error = Exception("Document not serialized")
        FirebaseCrashlytics.getInstance().recordException(error)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // NEW is used when the extra is absent. valueOf throws if the name matches no constant.
        var listType = ReadWordListViewModel.ListType.NEW
        val listTypeName = intent.getStringExtra("list_type")
        if (listTypeName != null) {
            listType = ReadWordListViewModel.ListType.valueOf(listTypeName)
        }
        setTitle(listType.title())

        var words: List<FinishedReadingChartResponse.ReadWord>? = null
        // API 33 added the typed getSerializableExtra. Older versions use the untyped form with a
        // safe cast, so a value of another type leaves words null.
        if (Build.VERSION.SDK_INT >= 33) {
            val listJson: ReadWordList? = intent.getSerializableExtra("reading_words", ReadWordList::class.java)
            if (listJson != null) {
                words = listJson.words
            }
        } else {
            val listJson = intent.getSerializableExtra("reading_words") as? ReadWordList
            words = listJson?.words
        }

        loadDocument(
                intent.getStringExtra("reading_words_document"),
        )
        initViewModel(words, document, listType)

        setContent {
            CompositionLocalProvider(
                    LocalActivity provides this
            ) {
                AppTheme {
                    ReadWordListView(getViewModel()!!)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val parent: String? = intent.getStringExtra("org.pridara.duchinese.PARENT")
                // Only "reading_screen" leads to MarqueeActivity. Any other value, or no extra,
                // leads to MainActivity. CLEAR_TOP closes activities above an existing instance of
                // the target.
                val upIntent = (
                        when (parent) {
                            "reading_screen" -> Intent(this, MarqueeActivity::class.java)
                            else -> Intent(this, MainActivity::class.java)
                        }
                        ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                // This ID represents the Home or Up button.
                NavUtils.navigateUpTo(this, upIntent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Also runs right after onCreate, since onResume follows it on first launch.
        viewModel?.refresh()
    }
}
