/*
 * Top-level composable body for the dictionary screen: Compose calls invoke with a Composer and
 * change flags, and renderContent wraps a DictionaryScreen built from the same view model and
 * activity inside ScreenWrapper.wrap.
 */
package org.pridara.duchinese.views.dictionary;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import ui.ScreenWrapper;

import viewmodels.DictionaryViewModel;

final class DictionaryContent extends Lambda implements Function2 {
    final DictionaryViewModel viewModel;
    final DictionaryActivity activity;
    
    DictionaryContent(DictionaryViewModel viewModel, DictionaryActivity activity) {
        super(2);
        this.viewModel = viewModel;
        this.activity = activity;
    }
    
    public final void renderContent(Composer $composer, int $diffFlags) {
        // When the flags report no changed input and the composer is skipping, the whole group is
        // skipped and the earlier output stays; otherwise the wrapper is emitted again.
        if (($diffFlags & 0xb) == 2 && $composer.getSkipping()) {
            $composer.skipToGroupEnd();
        } else {
            // Trace events are recorded only while a trace is running, with start and end kept in
            // pairs.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1533891739, $diffFlags, -1, "org.pridara.duchinese.views.dictionary.DictionaryActivity.onCreate.<anonymous> (DictionaryActivity.kt:77)");
            }
            ScreenWrapper.wrap((Function2) ComposableLambdaKt.composableLambda($composer, 406348146, true, new DictionaryScreen(viewModel, activity)),
                    $composer, 6);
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
}
