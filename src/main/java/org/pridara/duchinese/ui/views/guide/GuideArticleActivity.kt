/*
 * Shows one guide article, chosen either by id or by slug. onCreate resolves an ArticleInput from
 * a deep link or from intent extras and adds a LoadingFragment. loadInput then sends the request
 * to ContentfulRepository through the matching id or slug method. Both result callbacks lead
 * either to showArticle, which sets the action bar title and swaps in an ArticleFragment once the
 * loading animation is hidden, or to handleLoadError, which reschedules loadInput with a delay
 * from ApiClient.retryTimeout. An optional Source from the intent is passed on to the article
 * fragment.
 */
package org.pridara.duchinese.ui.views.guide

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.content2.Article
import app.content2.DeviceUtils
import content.IntentExtras
import app.content2.Source
import app.net.ApiClient
import app.richtext.ArticleFragment
import app.richtext.LoadingFragment
import articleinput.ArticleIdInput
import articleinput.ArticleInput
import articleinput.ArticleSlugInput
import org.pridara.duchinese.R
import org.pridara.duchinese.util.ContentfulRepository
import org.pridara.duchinese.util.Result

class GuideArticleActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any request. When none can be resolved the activity finishes instead
     * of loading, so retries always find it set.
     */
    private lateinit var input: ArticleInput
    private var loading: Boolean = false
    private var retryCount: Int = 0
    /**
     * DEEP_LINK for ACTION_VIEW launches unless an EXTRA_SOURCE extra overrides it; otherwise
     * null.
     */
    private var source: Source? = null
    private var loadingFragment: LoadingFragment? = null
    private val retryHandler = Handler(Looper.getMainLooper())

    private fun loadArticleBySlug(articleSlug: String) {
        ContentfulRepository.getArticleBySlug(articleSlug) { onArticleBySlugLoaded(it) }
    }

    private fun onArticleBySlugLoaded(result: Result<Article, Throwable>) {
        when (result) {
            is Result.Success -> showArticle(result.l)
            is Result.Error -> handleLoadError()
        }
    }

    /**
     * retryCount is never reset, so each failure in a row raises it: the third failure asks
     * ApiClient.retryTimeout for the delay at count 3. Without network the placeholder is shown
     * first, yet the retry still goes ahead.
     */
    private fun handleLoadError() {
        if (!DeviceUtils.isNetworkAvailable(this)) {
            runOnUiThread { hideArticleLoading() }
        }

        if (isDestroyed) return
        retryCount += 1
        val delay = ApiClient.retryTimeout(retryCount)
        // Retries reuse the stored input, so an id request is retried by id and a slug request by
        // slug.
        retryHandler.postDelayed({ loadInput(input) }, delay.toLong())
    }

    private fun hideArticleLoading() {
        loadingFragment?.showPlaceholder()
    }

    private fun showArticle(article: Article) {
        loading = false
        // A null title leaves the empty title set in onCreate.
        article.title?.let { title ->
            supportActionBar?.let { actionBar ->
                actionBar.title = title
            }
        }
        loadingFragment?.hideAnimation { addArticleFragment(article) }
    }

    private fun addArticleFragment(article: Article) {
        val fragment = ArticleFragment.newInstance(
            article = article,
            source = source
        )

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss()
    }

    private fun startLoadingAnimation(fragment: LoadingFragment) {
        fragment.showAnimation()
    }

    private fun loadInput(articleInput: ArticleInput) {
        when (articleInput) {
            is ArticleIdInput -> loadArticleById(articleInput.id)
            is ArticleSlugInput -> loadArticleBySlug(articleInput.slug)
        }
    }

    private fun loadArticleById(articleId: String) {
        ContentfulRepository.getArticleById(articleId) { onArticleByIdLoaded(it) }
    }

    private fun onArticleByIdLoaded(result: Result<Article, Throwable>) {
        when (result) {
            is Result.Success -> showArticle(result.l)
            is Result.Error -> handleLoadError()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onDestroy() {
        retryHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    @SuppressLint("CommitTransaction")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_guide_article)
        val intent = intent

        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.title = ""
        }

        // Inputs are applied in order and later ones win: first a deep-link slug, then an
        // ARTICLE_ID extra, then an ARTICLE_SLUG extra. With both extras present, the slug is
        // used.
        if (Intent.ACTION_VIEW == intent.action) {
            // The slug is the link's last path segment; a link with no path leaves input unset.
            intent.data?.let { data ->
                data.lastPathSegment?.let { slug ->
                    this.input = ArticleSlugInput(slug = slug)
                }
            }
            this.source = Source.DEEP_LINK
        }

        if (intent.hasExtra("org.pridara.duchinese.ARTICLE_ID")) {
            intent.getStringExtra("org.pridara.duchinese.ARTICLE_ID")?.let { id ->
                this.input = ArticleIdInput(id = id)
            }
        }
        if (intent.hasExtra("org.pridara.duchinese.ARTICLE_SLUG")) {
            intent.getStringExtra("org.pridara.duchinese.ARTICLE_SLUG")?.let { slug ->
                this.input = ArticleSlugInput(slug = slug)
            }
        }
        if (intent.hasExtra("org.pridara.duchinese.EXTRA_SOURCE")) {
            this.source = IntentExtras.getSerializable(intent, "org.pridara.duchinese.EXTRA_SOURCE", Source::class.java)
        }

        // Without any input there is nothing to load, so the activity closes before the loading
        // fragment is added.
        if (!::input.isInitialized) {
            finish()
            return
        }

        val fragment = LoadingFragment.newInstance()
        supportFragmentManager
            .beginTransaction()
            .add(R.id.fragment_container, fragment)
            .runOnCommit { startLoadingAnimation(fragment) }
            .commit()
        loadingFragment = fragment

        loadInput(this.input)
    }

    companion object {
        /**
         * These keys must match the extras read in onCreate.
         */
        fun createIntentForId(context: Context?, articleId: String): Intent =
                Intent(context, GuideArticleActivity::class.java).apply {
                    putExtra("org.pridara.duchinese.ARTICLE_ID", articleId)
                }

        fun createIntentForSlug(context: Context?, articleSlug: String): Intent =
            Intent(context, GuideArticleActivity::class.java).apply {
                putExtra("org.pridara.duchinese.ARTICLE_SLUG", articleSlug)
            }
    }
}
