/*
 * The innermost composable content of the flashcards screen. When Compose invokes it with a
 * composer and change flags, it fetches the owning activity's view model and renders
 * FlashcardsScreen with it. SessionContent wraps it inside a content surface. The activity assigns
 * its view model in onCreate before it calls setContent.
 */
package org.pridara.duchinese.ui.views.flashcards;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import viewmodel.FlashcardsViewModel;

import screens.FlashcardsScreen;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class CardContent extends Lambda implements Function2 {
    final FlashcardsActivity activity;

    @Override
    public Object invoke(Object composer, Object changed) {
        content((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void content(Composer composer, int changed) {
        // When these change flags equal 2 and the composer is skipping, nothing changed, so the
        // group is skipped instead of redrawn.
        if ((changed & 0xb) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1443899825, changed, -1, "org.pridara.duchinese.ui.views.flashcards.FlashcardsActivity.onCreate.<anonymous>.<anonymous>.<anonymous> (FlashcardsActivity.kt:65)");
            }

            FlashcardsViewModel viewModel = activity.getViewModel();
            // Throws NullPointerException if the activity has no view model yet.
            Intrinsics.checkNotNull(viewModel);
            FlashcardsScreen.show(viewModel, composer, 8);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    CardContent(FlashcardsActivity activity) {
        super(2);
        this.activity = activity;
    }
}
