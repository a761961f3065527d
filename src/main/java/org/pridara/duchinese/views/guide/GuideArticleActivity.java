/*
 * Shows one article looked up either by slug or by id, whichever the launching intent supplies.
 * onCreate reduces the intent to a single ArticleInput and an analytics source, adds a
 * LoadingFragment, and hands the input to dispatchInput, which routes it to the matching
 * ContentRepository lookup. A success goes to showArticle, which titles the action bar and,
 * through ShowArticleFragmentAction, replaces the loading fragment with an ArticleFragment. An
 * error goes to scheduleRetry, which dispatches the stored input again after a backoff delay on
 * the main looper. The Companion builds the intents that carry the id or slug together with the
 * source.
 */
package org.pridara.duchinese.views.guide;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import fragments.ArticleFragment;
import fragments.LoadingFragment;

import articles.ArticleInput;
import articles.BySlug;
import articles.ById;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.util.ContentRepository;
import org.pridara.duchinese.util.Result;

import network.ApiClient;

import common.Analytics;
import common.Article;
import common.IntentExtensions;

public final class GuideArticleActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion();

    private LoadingFragment loadingFragment;
    /**
     * Set by a deep link or the EXTRA_SOURCE extra; it stays null when neither is present and is
     * passed as is to ArticleFragment.
     */
    private Analytics.BrowseSection source;
    /**
     * The lookup key chosen in onCreate; it is null when the intent names no article, in which
     * case dispatchInput starts nothing and the loading fragment stays up.
     */
    private ArticleInput input;
    private boolean isLoading;
    private int retryCount;

    private final void dismissLoading(final LoadingFragment loadingFragment) {
        loadingFragment.dismiss();
    }

    // Retries the load after a delay that depends on the attempt count
    private final void scheduleRetry() {
        // Incremented before the delay is computed, so the first failure waits backoffDelay(1),
        // the second backoffDelay(2).
        retryCount++;
        long delay = ApiClient.backoffDelay(retryCount);
        new Handler(getApplicationContext().getMainLooper())
            .postDelayed(() -> dispatchInput(this.input), delay);
    }

    private final void loadArticleBySlug(final String slug) {
        ContentRepository.INSTANCE.loadArticleBySlug(slug, it -> {
            if (it instanceof Result.Success) {
                showArticle(((Result.Success<Article>) it).getValue());
            } else if (it instanceof Result.Error) {
                scheduleRetry();
            }
            return Unit.INSTANCE;
        });
    }

    private final void loadArticleById(final String id) {
        ContentRepository.INSTANCE.loadArticleById(id, it -> {
            if (it instanceof Result.Success) {
                showArticle(((Result.Success<Article>) it).getValue());
            } else if (it instanceof Result.Error) {
                scheduleRetry();
            }
            return Unit.INSTANCE;
        });
    }

    private final void dispatchInput(final ArticleInput input) {
        // Any other input, including null, matches neither branch and is ignored.
        if (input instanceof BySlug) {
            loadArticleBySlug(((BySlug) input).getSlug());
        } else if (input instanceof ById) {
            loadArticleById(((ById) input).getId());
        }
    }

    private final void showArticle(Article article) {
        this.isLoading = false;
        String title = article.getTitle();
        // A null title leaves the action bar at the blank title set in onCreate.
        if (title != null) {
            var actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
        var frag = loadingFragment;
        if (frag != null) {
            frag.dismissWith(new ShowArticleFragmentAction(article, this));
        }
    }

    static final class ShowArticleFragmentAction extends Lambda implements Function0<Object> {
        final Article article;
        final GuideArticleActivity activity;

        ShowArticleFragmentAction(Article article, GuideArticleActivity activity) {
            super(0);
            this.article = article;
            this.activity = activity;
        }

        @Override
        public Object invoke() {
            showArticleFragment();
            return Unit.INSTANCE;
        }

        public final void showArticleFragment() {
            // Reads activity.source at the moment the loading fragment finishes dismissing, so the
            // fragment gets whatever source onCreate settled on.
            var articleFragment = ArticleFragment.Companion.newInstance(article, activity.source);

            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(org.pridara.duchinese.R.id.fragment_container, articleFragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(org.pridara.duchinese.R.layout.activity_guide_article);

        var intent = getIntent();
        var actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // Stays blank until showArticle supplies the article's title.
            actionBar.setTitle("");
        }

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            String path;
            List<String> filtered = null;
            if (data != null && (path = data.getPath()) != null) {
                // A deep link path such as "/abc/def" splits into "", "abc" and "def". Dropping
                // the empty pieces leaves abc and def, and the first one, abc, becomes the slug.
                List<String> parts = StringsKt.split(path, new String[]{"/"}, false, 0);
                filtered = new ArrayList<>();
                for (String part : parts) {
                    if (part.length() > 0) {
                        filtered.add(part);
                    }
                }
            }
            String slug = filtered != null ? (String) CollectionsKt.firstOrNull(filtered) : null;
            if (slug != null) {
                input = new BySlug(slug);
            }
            // Deep links are tagged DEEP_LINK even when no slug could be extracted; an
            // EXTRA_SOURCE extra below still overrides this.
            source = Analytics.BrowseSection.DEEP_LINK;
        }

        // Later checks overwrite input, so the ARTICLE_SLUG extra wins over the ARTICLE_ID extra,
        // which wins over the deep link path.
        if (intent.hasExtra("org.pridara.duchinese.ARTICLE_ID")) {
            String articleId = intent.getStringExtra("org.pridara.duchinese.ARTICLE_ID");
            if (articleId != null) {
                input = new ById(articleId);
            }
        }

        if (intent.hasExtra("org.pridara.duchinese.ARTICLE_SLUG")) {
            String slug = intent.getStringExtra("org.pridara.duchinese.ARTICLE_SLUG");
            if (slug != null) {
                input = new BySlug(slug);
            }
        }

        if (intent.hasExtra("org.pridara.duchinese.EXTRA_SOURCE")) {
            source = IntentExtensions.getSerializableExtraCompat(
                    intent, "org.pridara.duchinese.EXTRA_SOURCE", Analytics.BrowseSection.class);
        }

        // Create and add loading fragment
        var lFrag = LoadingFragment.Companion.newInstance();
        var transaction = getSupportFragmentManager()
            .beginTransaction()
            .add(org.pridara.duchinese.R.id.fragment_container, lFrag);
        transaction.commit();
        loadingFragment = lFrag;

        // Load article
        dispatchInput(input);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Hands Up to the back dispatcher, so the Up arrow behaves like pressing Back; returning
        // true marks the navigation as handled.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    public static final class Companion {
        private Companion() {
        }

        public final Intent createBySlugIntent(
                final Context context,
                final String articleSlug,
                final Analytics.BrowseSection source
        ) {
            var intent = new Intent(context, GuideArticleActivity.class);
            intent.putExtra("org.pridara.duchinese.ARTICLE_SLUG", articleSlug);
            intent.putExtra("org.pridara.duchinese.EXTRA_SOURCE", source);
            return intent;
        }

        public final Intent createByIdIntent(
                final Context context,
                final String articleId,
                final Analytics.BrowseSection source
        ) {
            var intent = new Intent(context, GuideArticleActivity.class);
            intent.putExtra("org.pridara.duchinese.ARTICLE_ID", articleId);
            intent.putExtra("org.pridara.duchinese.EXTRA_SOURCE", source);
            return intent;
        }
    }
}
