/*
 * Runs a flashcard study session in Compose. onCreate reads the study mode and word count from the
 * intent, builds a FlashcardsSession, restores any saved view-model state and gets a
 * FlashcardsViewModel through a factory. The content provides this activity as a composition
 * local, and FlashcardsSurface and FlashcardsScreen render the view model they read back through
 * getViewModel. Pause and resume switch the view model's active flag, and onSaveInstanceState
 * stores its state under the key that restoreViewModel reads.
 */
package org.pridara.duchinese.views.flashcards;

import viewmodels.FlashcardsViewModel;
import viewmodels.FlashcardsViewModelFactory;
import viewmodels.FlashcardsViewModelState;
import viewmodels.SavedFlashcardsState;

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

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import data.AppPrefs;
import data.UserSession;

import screens.CompositionLocals;

import study.ActivityLog;
import study.FlashcardsEvents;
import study.FlashcardsSession;
import study.StudyMode;

import store.WordStore;

import util.BundleUtils;

public final class FlashcardsActivity extends ComponentActivity {
    
    /**
     * Null until onCreate assigns it, so the lifecycle methods check for null before using it.
     */
    private FlashcardsViewModel viewModel;
    
    /**
     * Returns null on a fresh start. Otherwise it reads the parcelable saved under
     * "flashcardsViewModel" and rebuilds it with the current word store and the current script
     * preference.
     */
    private final FlashcardsViewModelState restoreViewModel(Bundle savedInstanceState, WordStore wordStore) {
        return savedInstanceState == null ? null : FlashcardsViewModelState.Companion.fromSavedState(
                BundleUtils.getParcelable(savedInstanceState, "flashcardsViewModel", SavedFlashcardsState.class),
                wordStore, AppPrefs.isTraditional(this));
    }

    public final FlashcardsViewModel getViewModel() {
        return viewModel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WordStore wordStore = WordStore.get(this);
        int defaultSessionCount = UserSession.get(this).getSessionWordCount();
        boolean isTraditional = AppPrefs.isTraditional(this);
        ActivityLog activityLog = new ActivityLog();

        // A missing extra means normal mode and the user's session size. For example,
        // FORGOTTEN_MODE true with no count gives FORGOTTEN_CRAM with the UserSession count.
        boolean forgottenCram = this.getIntent().getBooleanExtra("org.pridara.duchinese.FORGOTTEN_MODE", false);
        int sessionWordCount = this.getIntent().getIntExtra("org.pridara.duchinese.SESSION_WORD_COUNT", defaultSessionCount);
        StudyMode studyMode = forgottenCram ? StudyMode.FORGOTTEN_CRAM : StudyMode.NORMAL;

        // A session and the factory inputs are built on every onCreate, but the factory only runs
        // when the provider has no retained view model.
        FlashcardsSession session = new FlashcardsSession(wordStore, studyMode, sessionWordCount);

        FlashcardsViewModelState flashcardsViewModelState = this.restoreViewModel(savedInstanceState, wordStore);

        FlashcardsEvents events = new FlashcardsEvents();
        FlashcardsViewModelFactory factory = new FlashcardsViewModelFactory(session, studyMode, activityLog, isTraditional, events, flashcardsViewModelState);

        FlashcardsViewModel viewModel = new ViewModelProvider(this, factory).get(FlashcardsViewModel.class);
        // Must be assigned before setContent, because FlashcardsScreen reads it back through
        // getViewModel and checks it is not null.
        this.viewModel = viewModel;

        final class FlashcardsContent extends Lambda implements Function2 {
            public final void renderContent(Composer $composer, int $diffFlags) {
                // Skips the whole subtree when the flags report no change and the composer is
                // skipping.
                if (($diffFlags & 0xb) == 2 && $composer.getSkipping()) {
                    $composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-81976952, $diffFlags, -1,
                                "org.pridara.duchinese.views.flashcards.FlashcardsActivity.onCreate.<anonymous> (FlashcardsActivity.kt:62)");
                    }
                    // Makes this activity available to the composables below.
                    CompositionLocalKt.CompositionLocalProvider(
                            new ProvidedValue[]{CompositionLocals.getLocalActivity().provides(FlashcardsActivity.this)},
                            (Function2) ComposableLambdaKt.composableLambda($composer, -353360312, true, new FlashcardsSurface(FlashcardsActivity.this)),
                            $composer, 56);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
            }

            @Override
            public Object invoke(Object p1, Object p2) {
                renderContent((Composer) p1, ((Number) p2).intValue());
                return Unit.INSTANCE;
            }

            FlashcardsContent() {
                super(2);
            }
        }
        ComponentActivityKt.setContent(this, null,
                (Function2) ComposableLambdaKt.composableLambdaInstance(-81976952, true, new FlashcardsContent()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        FlashcardsViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            // The view model is marked inactive while the activity is paused, and onResume marks
            // it active again.
            viewModel.setActive(false);
        }

        Log.d("FlashcardsAnal", "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlashcardsViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            viewModel.setActive(true);
        }
        Log.d("FlashcardsAnal", "onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FlashcardsViewModel viewModel = this.viewModel;
        // Writes null when no view model exists, so a later restore reads null from the bundle
        // under this key.
        outState.putParcelable("flashcardsViewModel", viewModel != null ? viewModel.saveState() : null);
    }
}
