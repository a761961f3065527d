/*
 * An activity that rebuilds a parsed document and a list of read words from intent extras and uses
 * them to build a SaveWordsViewModel. It then shows the list with GreatJobListView inside the app
 * theme through Compose. The document must be loaded before the view model is created, because the
 * factory needs a non-null document. If parsing yields nothing, a Crashlytics report is recorded
 * and the screen finishes. Each resume asks the view model to reload its sections.
 */
package org.pridara.duchinese.ui.views.lesson

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import app.cache.WordRepository
import com.google.firebase.crashlytics.FirebaseCrashlytics
import db.MarqueeDocument
import ui.lesson.greatjob.GreatJobListView
import org.pridara.duchinese.models.AppPreferences
import org.pridara.duchinese.models.json.FinishedReadingChartResponse
import org.pridara.duchinese.models.json.ReadWordList
import repository.WordsRepository
import app.savewords.SaveWordsViewModel
import app.savewords.SaveWordsViewModelFactory
import app.dictionary.views.AppTheme

class FinishedReadingWordsActivity : androidx.activity.ComponentActivity() {

    companion object

    /**
     * Readable from outside but assigned only within this activity; it stays null when onCreate
     * finishes early.
     */
    var viewModel: SaveWordsViewModel? = null
        private set
    private var document: MarqueeDocument? = null

    /**
     * Parsing happens only for a non-null string. The id, title and level extras each fall back to
     * an empty string when absent, and a null result is reported.
     */
    private fun loadDocument(documentCrd: String?) {
        document =
            documentCrd?.let { MarqueeDocument.parse(it, AppPreferences.requireInstance().isHskEnabled()) }
        if (document != null) {
            document!!.identifier = intent.getStringExtra("doc_id") ?: ""
        }
        document?.title = intent.getStringExtra("doc_title") ?: ""
        document?.level = intent.getStringExtra("doc_level") ?: ""
        if (document == null) {
            reportUnserializedDocument()
        }
    }

    /**
     * Null words become an empty list. The document!! relies on onCreate having returned already
     * when no document was parsed.
     */
    private fun initViewModel(
        words: List<FinishedReadingChartResponse.ReadWord>?,
        document: MarqueeDocument?,
        listType: SaveWordsViewModel.WordListType
    ) {
        val list = ArrayList(words ?: emptyList())
        val repository = WordsRepository(
            WordRepository.getInstance(this),
            document
        )
        val vmFactory =
            SaveWordsViewModelFactory(repository, list, listType, document!!)
        // ViewModelProvider keeps an existing SaveWordsViewModel across configuration changes; the
        // factory runs only when none exists.
        viewModel = ViewModelProvider(this, vmFactory).get(SaveWordsViewModel::class.java)
    }

    fun reportUnserializedDocument() {
        val exception = Exception("Document not serialized")
        FirebaseCrashlytics.getInstance().recordException(exception)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra must exactly match an enum constant name, or valueOf throws
        // IllegalArgumentException; with no extra the list type is NEW.
        val listType = intent.getStringExtra("list_type")
            ?.let { SaveWordsViewModel.WordListType.valueOf(it) }
            ?: SaveWordsViewModel.WordListType.NEW
        setTitle(listType.label)

        // From API 33 the typed lookup is used, and below it an untyped lookup with a safe cast,
        // so an extra of another type gives null words.
        val words =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getSerializableExtra(
                "reading_words",
                ReadWordList::class.java
            )?.words else (intent.getSerializableExtra("reading_words") as? ReadWordList)?.words
        loadDocument(intent.getStringExtra("reading_words_document"))
        // Without a document there are no words to list; the screen closes after the report.
        if (document == null) {
            finish()
            return
        }

        initViewModel(words, document, listType)

        setContent {
            AppTheme {
                // viewModel is non-null here because initViewModel assigned it just above.
                GreatJobListView(viewModel = viewModel!!)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home item is consumed with true and nothing else happens; all other items go to
            // the superclass.
            android.R.id.home -> return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // This also runs on the first resume after onCreate; the ?. call skips it when onCreate
        // finished before a view model was created.
        viewModel?.loadSections()
    }
}
