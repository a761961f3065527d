/*
 * Hosts a flashcard study session drawn with Jetpack Compose. onCreate reads the mode and word
 * count from the launching intent, picks a session source by feature flag, restores any saved
 * session state and obtains the view model through a factory. It then sets Compose content that
 * provides this activity to the tree and nests SessionContent and CardContent to render
 * FlashcardsScreen. The view model is marked active in onResume and inactive in onPause. Its saved
 * state is written under the same bundle key that restoreViewModel reads.
 */
package org.pridara.duchinese.ui.views.flashcards;

import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.compose.ComponentActivityKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidedValue;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.lifecycle.ViewModelProvider;

import util.BundleUtils;

import viewmodel.FlashcardsViewModel;
import viewmodel.FlashcardsViewModelFactory;
import viewmodel.SavedState;
import viewmodel.SessionState;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import data.AppComponent;
import data.SessionDefaults;

import session.FlashcardsRepository;
import session.LegacySessionSource;
import session.NewSessionSource;
import session.ReviewCounter;
import session.SessionMode;
import session.SessionSource;

import org.pridara.duchinese.FeatureFlags;

import core.ActivityScope;

import screens.LocalActivityProvider;

public final class FlashcardsActivity extends ComponentActivity {
    private FlashcardsViewModel viewModel;

    /**
     * The flag chooses the implementation. The new source takes none of the scope, mode or word
     * count, so those values only shape a legacy session.
     */
    private SessionSource createSession(ActivityScope scope, SessionMode mode, int wordCount) {
        if (!FeatureFlags.isNewFlashcardsEnabled()) {
            return new LegacySessionSource(scope, mode, wordCount);
        } else {
            return new NewSessionSource();
        }
    }

    /**
     * Returns null on a fresh launch. Otherwise it rebuilds session state from the parcel stored
     * by onSaveInstanceState and reads the subscription status again at restore time.
     */
    private SessionState restoreViewModel(Bundle savedInstanceState, ActivityScope scope) {
        if (savedInstanceState == null) {
            return null;
        }

        SavedState savedState = BundleUtils.get(
                savedInstanceState,
                "flashcardsViewModel",
                SavedState.class);
        return SessionState.Companion.restore(savedState, scope, AppComponent.Companion.get().isSubscribed());
    }

    public FlashcardsViewModel getViewModel() {
        return viewModel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityScope scope = ActivityScope.Companion.from(this);
        int savedSessionWordCount = SessionDefaults.from(this).getWordCount();
        boolean isSubscribed = AppComponent.Companion.get().isSubscribed();
        ReviewCounter todaysReviews = new ReviewCounter();

        boolean forgottenMode = getIntent().getBooleanExtra("org.pridara.duchinese.FORGOTTEN_MODE", false);
        // The intent's word count wins, and the value from SessionDefaults is used only when the
        // extra is absent. A missing forgotten-mode extra means NORMAL mode.
        int wordCount = getIntent().getIntExtra("org.pridara.duchinese.SESSION_WORD_COUNT", savedSessionWordCount);
        SessionMode mode = forgottenMode ? SessionMode.FORGOTTEN_CRAM : SessionMode.NORMAL;
        SessionSource sessionSource = createSession(scope, mode, wordCount);
        SessionState sessionState = restoreViewModel(savedInstanceState, scope);
        FlashcardsRepository repository = new FlashcardsRepository();

        FlashcardsViewModelFactory factory = new FlashcardsViewModelFactory(
                sessionSource,
                mode,
                todaysReviews,
                isSubscribed,
                repository,
                sessionState
        );
        // ViewModelProvider reuses an existing view model for this activity across configuration
        // changes. In that case the factory, and with it the restored session state, goes unused.
        viewModel = new ViewModelProvider(this, factory).get(FlashcardsViewModel.class);

        // The root composable makes this activity available through LocalActivityProvider to
        // everything beneath it, then composes SessionContent inside that provider.
        final class RootContent extends Lambda implements Function2 {
            public final void content(Composer composer, int changed) {
                if ((changed & 0xb) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1872277854, changed, -1, "org.pridara.duchinese.ui.views.flashcards.FlashcardsActivity.onCreate.<anonymous> (FlashcardsActivity.kt:63)");
                    }

                    CompositionLocalKt.CompositionLocalProvider(
                            new ProvidedValue[]{LocalActivityProvider.get().provides(FlashcardsActivity.this)},
                            (Function2) ComposableLambdaKt.composableLambda(
                                    composer,
                                    219051166,
                                    true,
                                    new SessionContent(FlashcardsActivity.this)),
                            composer,
                            56
                    );

                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
            }

            @Override
            public Object invoke(Object composer, Object changed) {
                content((Composer) composer, ((Number) changed).intValue());
                return Unit.INSTANCE;
            }

            RootContent() {
                super(2);
            }
        }
        // The view model must be assigned above this call, because CardContent reads it when this
        // content composes.
        ComponentActivityKt.setContent(this, null,
                (Function2) ComposableLambdaKt.composableLambdaInstance(1872277854, true, new RootContent()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the session inactive while the screen is out of the foreground; onResume sets it
        // active again.
        if (viewModel != null) {
            viewModel.setActive(false);
        }
        Log.d("FlashcardsAnal", "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (viewModel != null) {
            viewModel.setActive(true);
        }
        Log.d("FlashcardsAnal", "onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that restoreViewModel reads. A null view model leaves a null entry
        // under that key.
        outState.putParcelable(
                "flashcardsViewModel",
                viewModel != null ? viewModel.getSavedState() : null);
    }

}
