/*
 * Shows one grammar entry, found by a slug taken from either the path of a VIEW intent's URI or
 * the extra that Companion.createIntent sets. onCreate puts a LoadingFragment into the fragment
 * container and starts loadGrammar. The repository callback either passes the Grammar to
 * showGrammar, which puts a GrammarFragment into the same container once the loading fragment runs
 * its ready block, or calls scheduleRetry, which posts another load on the main-thread handler.
 * The loadStarted flag and retryCount are shared across these calls and mark one load cycle.
 * onResume and onPause report the slug to Analytics as active or inactive.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import df.GrammarFragment;

import ef.LoadingFragment;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.text.StringsKt;

import org.pridara.duchinese.R;
import org.pridara.duchinese.util.GrammarRepository;
import org.pridara.duchinese.util.Result;

import pf.AppPrefs;

import qf.ApiClient;

import zf.Analytics;
import zf.Grammar;

public final class GrammarActivity extends AppCompatActivity {
    public static final Companion companion = new Companion();

    private LoadingFragment loadingFragment;
    /**
     * Null when a VIEW intent has no data or path, or when the extra is absent; in that case no
     * load is started.
     */
    private String grammarSlug;
    /**
     * True from the first attempt of a load cycle until a success. It keeps retryCount from being
     * reset by retries.
     */
    private boolean loadStarted;
    private int retryCount;
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    public static final class Companion {
        private Companion() {
        }

        public final Intent createIntent(Context context, String slug) {
            Intent intent = new Intent(context, GrammarActivity.class);
            intent.putExtra("org.pridara.duchinese.GRAMMAR_SLUG", slug);
            return intent;
        }
    }

    /**
     * Called on each Failure result. The count goes up before the delay is computed, so the first
     * retry asks ApiClient.retryDelay for count 1.
     */
    private final void scheduleRetry() {
        this.retryCount++;
        final GrammarActivity grammarActivity = this;
        long delay = ApiClient.retryDelay(this.retryCount);
        // Posting on the main-looper handler lets onDestroy cancel every pending retry with one
        // call.
        retryHandler.postDelayed(new Runnable() {
            @Override public final void run() {
                GrammarActivity.retryLoad(grammarActivity);
            }
        }, delay);
    }

    /**
     * Reads grammarSlug when the retry runs rather than when it was scheduled; a null slug ends
     * the retries.
     */
    private static final void retryLoad(GrammarActivity grammarActivity) {
        String str = grammarActivity.grammarSlug;
        if (str != null) {
            grammarActivity.loadGrammar(grammarActivity.getApplicationContext(), str);
        }
    }

    private final void showGrammar(final Grammar grammar) {
        // Clearing the flag means the next loadGrammar call starts a fresh cycle with retryCount
        // back at 0.
        this.loadStarted = false;
        LoadingFragment loadingFragment = this.loadingFragment;
        if (loadingFragment != null) {
            // The title and fragment change are deferred until the loading fragment runs this
            // block. With no loading fragment stored, nothing is shown.
            loadingFragment.runWhenReady(() -> {
                ActionBar supportActionBar = getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.v(grammar.getTitle());
                }
                GrammarActivity.this.setTitle(grammar.getTitle());
                GrammarFragment grammarFragment = GrammarFragment.Companion.newInstance(grammar);
                getSupportFragmentManager().beginTransaction().q(R.id.fragment_container, grammarFragment).j();
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Static so the commit callback in onCreate can call it with the new fragment.
     */
    private static final void hideLoading(LoadingFragment loadingFragment2) {
        loadingFragment2.hideLoading();
    }

    private final void loadGrammar(Context applicationContext, String slug) {
        // A null context returns without loading and without scheduling a retry.
        if (applicationContext == null) {
            return;
        } else {
            // Only the first call of a cycle resets the count; calls that come through retryLoad
            // keep counting, so each delay uses a higher count.
            if (!this.loadStarted) {
                this.loadStarted = true;
                this.retryCount = 0;
            }
            // Any result that is neither Success nor Failure is ignored, and no further load is
            // scheduled.
            GrammarRepository.INSTANCE.loadGrammar(slug, AppPrefs.hasFullAccess(applicationContext), result -> {
                if (result instanceof Result.Success) {
                    showGrammar((Grammar) ((Result.Success) result).getValue());
                } else if (result instanceof Result.Failure) {
                    scheduleRetry();
                }
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_grammar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.s(true);
            supportActionBar.t(true);
            supportActionBar.v("");
        }
        Intent intent = getIntent();
        // Example: the path "/grammar/some-slug/" splits on "/" into "", "grammar", "some-slug",
        // "". After empty parts are dropped, the list is "grammar", "some-slug". The slug is then
        // picked from that list.
        if ("android.intent.action.VIEW".equals(intent.getAction())) {
            Uri data = intent.getData();
            List<String> list = null;
            String path = data != null ? data.getPath() : null;
            // ignoreCase is false and a limit of 0 means no limit on the number of parts.
            List<String> strings = path != null ? StringsKt.split(path, new String[]{"/"}, false, 0) : null;
            if (strings != null) {
                List<String> arrayList = new ArrayList<>();
                for (String element : strings) {
                    if (element.length() > 0) {
                        arrayList.add(element);
                    }
                }
                list = arrayList;
            }
            this.grammarSlug = list != null ? (String) hd.q_2.U(list) : null;
        } else {
            // The key matches the one written by Companion.createIntent.
            this.grammarSlug = intent.getStringExtra("org.pridara.duchinese.GRAMMAR_SLUG");
        }
        LoadingFragment newInstance = LoadingFragment.Companion.newInstance();
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction().b(R.id.fragment_container, newInstance);
        // The loading fragment is told to hide its loading state once this transaction commits.
        beginTransaction.runOnCommit(new Runnable() {
            @Override public final void run() {
                hideLoading(newInstance);
            }
        });
        beginTransaction.i();
        // Stored so showGrammar can defer its work through this fragment.
        this.loadingFragment = newInstance;
        String str = this.grammarSlug;
        if (str != null) {
            loadGrammar(getApplicationContext(), str);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here; every other item goes to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        i().f();
        return true;
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending retry runnable, so none runs against a destroyed
        // activity.
        retryHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        String str = this.grammarSlug;
        if (str != null) {
            Analytics.setGrammarActive(str, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String str = this.grammarSlug;
        if (str != null) {
            Analytics.setGrammarActive(str, true);
        }
    }
}
