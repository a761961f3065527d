/*
 * Inner composable body for the dictionary screen that ScreenWrapper renders. It keeps one finish
 * callback per activity in the composition's remembered slot and hands it, the view model and the
 * shared no-op word handler to DictionaryComposables.renderDictionary.
 */
package org.pridara.duchinese.views.dictionary;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import viewmodels.DictionaryViewModel;

final class DictionaryScreen extends Lambda implements Function2 {
    final DictionaryViewModel viewModel;
    final DictionaryActivity activity;
    
    public final void renderContent(Composer $composer, int $diffFlags) {
        // Unchanged flags plus a skipping composer reuse the previous output instead of calling
        // the dictionary composable again.
        if (($diffFlags & 0xb) == 2 && $composer.getSkipping()) {
            $composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(406348146, $diffFlags, -1, "org.pridara.duchinese.views.dictionary.DictionaryActivity.onCreate.<anonymous>.<anonymous> (DictionaryActivity.kt:78)");
            }
            DictionaryViewModel viewModel = this.viewModel;
            DictionaryActivity activity = this.activity;
            // Remembers the finish action for as long as the activity stays the same.
            $composer.startReplaceableGroup(1157296644);
            boolean changed = $composer.changed(activity);
            Object finishAction = $composer.rememberedValue();
            // An empty slot means first composition, so a callback is stored then. After that a
            // new one is created only if the activity differs, and renderDictionary keeps
            // receiving the same instance on every recomposition.
            if (changed || finishAction == Composer.Companion.getEmpty()) {
                finishAction = new FinishActivityAction(activity);
                $composer.updateRememberedValue(finishAction);
            }
            $composer.endReplaceableGroup();
            // Word callbacks from the dictionary composable go to the no-op handler, so they have
            // no effect on this screen.
            DictionaryComposables.renderDictionary(viewModel, (Function0) finishAction, NoOpWordHandler.instance, $composer, 392);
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

    DictionaryScreen(DictionaryViewModel viewModel, DictionaryActivity activity) {
        super(2);
        this.viewModel = viewModel;
        this.activity = activity;
    }
}
