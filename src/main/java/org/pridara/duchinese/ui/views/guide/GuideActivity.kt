/*
 * Shows one guide, found by a slug passed in the launch intent. A loading fragment is added first,
 * then the guide is requested from ContentfulRepository. On success the loading animation is
 * hidden before a GuideFragment replaces it. Failed requests are retried through a main-looper
 * handler, with a delay from ApiClient.retryTimeout, and pending retries are dropped in onDestroy.
 * The activity is also the guide fragment's host and opens tapped articles in
 * GuideArticleActivity.
 */
package org.pridara.duchinese.ui.views.guide

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.content2.DeviceUtils
import app.content2.Guide
import app.net.ApiClient
import app.richtext.GuideFragment
import app.richtext.LoadingFragment
import org.pridara.duchinese.R
import org.pridara.duchinese.util.ContentfulRepository
import org.pridara.duchinese.util.Result

class GuideActivity : AppCompatActivity(), GuideFragment.HostListener {

    /**
     * True from the first request until a guide is shown; while it stays true, retries go through
     * loadGuide without resetting retryCount.
     */
    private var loading: Boolean = false
    private var retryCount: Int = 0
    private var guideSlug: String? = null
    private var loadingFragment: LoadingFragment? = null
    private val retryHandler = Handler(Looper.getMainLooper())

    private fun showGuideFragment(guide: Guide) {
        loading = false
        loadingFragment?.hideAnimation { addGuideFragment(guide) }
    }

    private fun addGuideFragment(guide: Guide) {
        val fragment = GuideFragment.newInstance(guide)
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss()
    }

    private fun startLoadingAnimation(fragment: LoadingFragment) {
        fragment.showAnimation()
    }

    /**
     * Only the first call of a loading run zeroes retryCount. A retry arrives with loading still
     * true, so after two failures the count is 2 and the next delay is computed from 2, not 1.
     */
    private fun loadGuide(slug: String) {
        if (!loading) {
            loading = true
            retryCount = 0
        }

        ContentfulRepository.getGuideBySlug(slug) { onGuideLoaded(it) }
    }

    private fun onGuideLoaded(result: Result<Guide, Throwable>) {
        when (result) {
            is Result.Success -> showGuideFragment(result.l)
            is Result.Error -> scheduleRetry()
        }
    }

    private fun scheduleRetry() {
        if (isDestroyed) return
        // With no network the placeholder replaces the animation, but the retry below is still
        // scheduled.
        if (!DeviceUtils.isNetworkAvailable(this)) {
            runOnUiThread { hideLoading() }
        }

        retryCount += 1
        val delay = ApiClient.retryTimeout(retryCount)

        // The slug is read again when the retry fires; if it is null, nothing is requested.
        retryHandler.postDelayed({ guideSlug?.let { slug -> loadGuide(slug) } }, delay.toLong())
    }

    private fun hideLoading() {
        loadingFragment?.showPlaceholder()
    }

    @SuppressLint("CommitTransaction")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)

        guideSlug = intent.getStringExtra("org.pridara.duchinese.GUIDE_SLUG")

        val fragment = LoadingFragment.newInstance()
        supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, fragment)
                .runOnCommit { startLoadingAnimation(fragment) }
                .commit()
        loadingFragment = fragment

        guideSlug?.let { slug -> loadGuide(slug) }
    }

    override fun openArticle(articleId: String) {
        startActivity(GuideArticleActivity.createIntentForId(this, articleId))
    }

    override fun onDestroy() {
        // Drops queued retries so none of them reloads after the activity is gone.
        retryHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        /**
         * The extra key must match the one read in onCreate.
         */
        fun createIntent(context: Context?, slug: String) = Intent(context, GuideActivity::class.java).apply {
            putExtra("org.pridara.duchinese.GUIDE_SLUG", slug)
        }
    }
}
