/*
 * Shows a guide identified by a slug taken from the launching intent. onCreate puts a
 * LoadingFragment into the fragment container and starts loadGuide, which asks ContentRepository
 * for the guide. A success goes to showArticle, which dismisses the loading fragment and, through
 * ShowArticleFragmentAction, swaps in a GuideFragment. An error goes to scheduleRetry, which calls
 * loadGuide again on the main looper after a backoff delay. Article picks coming back from the
 * GuideFragment open GuideArticleActivity by id.
 */
package org.pridara.duchinese.views.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import fragments.GuideFragment;
import fragments.LoadingFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.pridara.duchinese.util.ContentRepository;
import org.pridara.duchinese.util.Result;

import network.ApiClient;

import common.Analytics;
import common.Guide;

public final class GuideActivity extends AppCompatActivity implements GuideFragment.Listener {
    public static final Companion Companion = new Companion();

    private LoadingFragment loadingFragment;
    private String slug;
    /**
     * True from the first load until a guide is shown; while it is set, retries keep retryCount
     * instead of resetting it.
     */
    private boolean isLoading;
    private int retryCount;

    private final void dismissLoading(final LoadingFragment loadingFragment) {
        loadingFragment.dismiss();
    }

    // Retries the load after a delay that depends on the attempt count
    private final void scheduleRetry() {
        // The count is raised before the delay is computed, so the first retry waits
        // backoffDelay(1), the second backoffDelay(2), and so on.
        retryCount++;
        long delay = ApiClient.backoffDelay(retryCount);
        new Handler(getApplicationContext().getMainLooper())
            .postDelayed(() -> {
                // Reads the field when the retry fires rather than capturing it when the retry is
                // scheduled.
                String savedSlug = this.slug;
                if (savedSlug != null) loadGuide(savedSlug);
            }, delay);
    }

    private final void showArticle(final Guide guide) {
        this.isLoading = false;
        var frag = loadingFragment;
        if (frag != null) {
            frag.dismissWith(
                new ShowArticleFragmentAction(guide, this)
            );
        }
    }

    static final class ShowArticleFragmentAction extends Lambda implements Function0<Object> {
        final Guide guide;
        final GuideActivity activity;

        ShowArticleFragmentAction(Guide guide, GuideActivity activity) {
            super(0);
            this.guide = guide;
            this.activity = activity;
        }

        @Override
        public Object invoke() {
            showArticleFragment();
            return Unit.INSTANCE;
        }

        public final void showArticleFragment() {
            var articleFragment = GuideFragment.Companion.newInstance(guide);

            // commitAllowingStateLoss lets the swap go through even if the result arrives after
            // the activity has saved its state, where commit would throw.
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(org.pridara.duchinese.R.id.fragment_container, articleFragment)
                    .commitAllowingStateLoss();
        }
    }

    private final void loadGuide(final String slug) {
        // Only a fresh load resets the counter. The first call sets isLoading and a retryCount of
        // 0, and an error makes the count 1. The retry's call here then leaves it at 1, so the
        // next error moves it to 2.
        if (!this.isLoading) {
            this.isLoading = true;
            this.retryCount = 0;
        }
        ContentRepository.INSTANCE.loadGuide(slug, result -> {
            if (result instanceof Result.Success) {
                var guide = ((Result.Success<Guide>) result).getValue();
                this.showArticle(guide);
            } else if (result instanceof Result.Error) {
                this.scheduleRetry();
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(org.pridara.duchinese.R.layout.activity_guide);

        // The key must match the one written by Companion.createIntent; a missing extra leaves
        // slug null and no load starts.
        slug = getIntent().getStringExtra("org.pridara.duchinese.GUIDE_SLUG");

        // Create and add loading fragment
        LoadingFragment lFrag = LoadingFragment.Companion.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager()
            .beginTransaction()
            .add(org.pridara.duchinese.R.id.fragment_container, lFrag);
        transaction.commit();
        this.loadingFragment = lFrag;

        String slug = this.slug;
        if (slug != null) {
            loadGuide(slug);
        }
    }

    @Override
    public void onArticleSelected(final String articleId) {
        startActivity(
            GuideArticleActivity.Companion.createByIdIntent(
                this,
                articleId,
                Analytics.BrowseSection.GUIDE
            )
        );
    }

    public static final class Companion {
        private Companion() {
        }

        public final Intent createIntent(final Context context, final String slug) {
            var intent = new Intent(context, GuideActivity.class);
            intent.putExtra("org.pridara.duchinese.GUIDE_SLUG", slug);
            return intent;
        }

    }
}
