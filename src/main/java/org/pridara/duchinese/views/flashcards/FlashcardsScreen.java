/*
 * Innermost flashcards composable body, rendered by ScreenWrapper inside FlashcardsSurface. It
 * fetches the view model from the activity at render time and passes it to
 * FlashcardsComposables.renderFlashcards.
 */
package org.pridara.duchinese.views.flashcards;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import screens.FlashcardsComposables;

import viewmodels.FlashcardsViewModel;

final class FlashcardsScreen extends Lambda implements Function2 {
    final FlashcardsActivity activity;

    public final void renderContent(Composer $composer, int $diffFlags) {
        // Unchanged flags plus a skipping composer keep the previous flashcards output.
        if (($diffFlags & 0xb) == 2 && $composer.getSkipping()) {
            $composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1356742123, $diffFlags, -1, "org.pridara.duchinese.views.flashcards.FlashcardsActivity.onCreate.<anonymous>.<anonymous>.<anonymous> (FlashcardsActivity.kt:64)");
            }
            // Read at each render rather than captured, so it depends on onCreate having assigned
            // the field; a null field fails the checkNotNull below.
            FlashcardsViewModel viewModel = activity.getViewModel();
            Intrinsics.checkNotNull(viewModel);
            FlashcardsComposables.renderFlashcards(viewModel, $composer, 8);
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

    FlashcardsScreen(FlashcardsActivity activity) {
        super(2);
        this.activity = activity;
    }
}
