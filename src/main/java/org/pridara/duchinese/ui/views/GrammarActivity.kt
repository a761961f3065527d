/*
 * Shows one grammar article, with its slug taken from a deep-link path or from extras set by
 * newIntent. A LoadingFragment fills the content frame while loadGrammar asks ContentfulRepository
 * for the article. On success, a GrammarFragment replaces the loader once the loader's hide
 * animation ends. On error, scheduleRetry posts another loadGrammar on retryHandler after a delay
 * based on retryCount. onDestroy clears that handler so no attempt outlives the activity.
 */
package org.pridara.duchinese.ui.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import app.net.ApiClient
import app.content2.Analytics
import app.content2.DeviceUtils
import app.content2.GrammarArticle
import app.content2.Source
import app.embed.GrammarFragment
import app.richtext.LoadingFragment
import app.reader.study.LocaleHelper
import org.pridara.duchinese.R
import org.pridara.duchinese.models.AppPreferences
import org.pridara.duchinese.util.ContentfulRepository
import org.pridara.duchinese.util.Result

class GrammarActivity : AppCompatActivity() {

    companion object {
        /**
         * Builds the intent that onCreate reads in its non-ACTION_VIEW branch; the source is
         * stored as its JSON string and is left out when null.
         */
        fun newIntent(context: Context?, slug: String, grammarSource: Source?): Intent {
            val intent = Intent(context, GrammarActivity::class.java)
            intent.putExtra("org.pridara.duchinese.GRAMMAR_SLUG", slug)
            grammarSource?.let { intent.putExtra("org.pridara.duchinese.GRAMMAR_SOURCE", it.toJsonString()) }
            return intent
        }
    }

    /**
     * Set by the first loadGrammar and cleared only when an article arrives, so retries keep
     * counting up instead of resetting retryCount to 0.
     */
    private var loadStarted = false
    private var retryCount = 0
    private var grammarSlug: String? = null
    private var grammarSource: Source? = null
    private var contentFragment: LoadingFragment? = null
    private val retryHandler = Handler(Looper.getMainLooper())

    override fun onDestroy() {
        retryHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_grammar)

        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.title = ""
        }

        if (Intent.ACTION_VIEW == intent.action) {
            // Keeps the last non-empty path segment, so /grammar/ba-sentences/ gives ba-sentences;
            // grammarSource stays null on this path, and a missing path means nothing loads.
            grammarSlug = intent.data?.path
                ?.split("/")
                ?.filter { it.isNotEmpty() }
                ?.lastOrNull()
        } else {
            grammarSlug = intent.getStringExtra("org.pridara.duchinese.GRAMMAR_SLUG")
            grammarSource = intent.getStringExtra("org.pridara.duchinese.GRAMMAR_SOURCE")?.let { Source.fromJson(it) }
        }

        LoadingFragment.newInstance().also { fragment ->
            contentFragment = fragment
            // runOnCommit starts the loading animation only once the fragment has actually been
            // added.
            supportFragmentManager.beginTransaction()
                    .add(R.id.contentFrame, fragment)
                    .runOnCommit { fragment.showAnimation() }
                    .commit()
        }

        grammarSlug?.let(::loadGrammar)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressedDispatcher.onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Logs a view on every resume, not just the first, whenever a slug is known.
        grammarSlug?.let { Analytics.logGrammarViewArticle(grammarSource, it) }
    }

    private fun loadGrammar(slug: String) {
        if (!loadStarted) {
            loadStarted = true
            retryCount = 0
        }
        // Read on each attempt, so a retry uses the current setting.
        val shouldLoadCharacter = AppPreferences.requireInstance().isCharacterSetEnabled()
        ContentfulRepository.getGrammarArticle(slug, shouldLoadCharacter) { result ->
            when (result) {
                is Result.Success -> onArticleLoaded(result.l)
                is Result.Error -> scheduleRetry()
            }
        }
    }

    private fun onArticleLoaded(article: GrammarArticle) {
        loadStarted = false

        // The title change and fragment swap wait for the hide animation; commitAllowingStateLoss
        // lets the swap happen even if it lands after the activity has saved its state.
        contentFragment?.hideAnimation {
            supportActionBar?.title = article.title
            title = article.title
            // Finally, show the content fragment
            GrammarFragment.newInstance(article).also { fragment ->
                supportFragmentManager.beginTransaction()
                        .replace(R.id.contentFrame, fragment)
                        .commitAllowingStateLoss()
            }
        }
    }

    private fun scheduleRetry() {
        if (isDestroyed) return
        // Without a network the loader shows its placeholder, but a retry is still scheduled
        // below.
        if (!DeviceUtils.isNetworkAvailable(this)) {
            runOnUiThread { contentFragment?.showPlaceholder() }
        }
        retryCount += 1
        val retryTimeout = ApiClient.retryTimeout(retryCount)
        // postDelayed takes milliseconds, and the slug is read again when the delay ends.
        retryHandler.postDelayed({ grammarSlug?.run(::loadGrammar) }, retryTimeout.toLong())
    }

}
