/*
 * Middle layer of the flashcards content: it runs inside the composition-local provider set up by
 * FlashcardsActivity and wraps a FlashcardsScreen for the same activity in ScreenWrapper.wrap.
 */
package org.pridara.duchinese.views.flashcards;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import ui.ScreenWrapper;

final class FlashcardsSurface extends Lambda implements Function2 {
    final FlashcardsActivity activity;
    
    FlashcardsSurface(FlashcardsActivity activity) {
        super(2);
        this.activity = activity;
    }
    
    public final void renderContent(Composer $composer, int $diffFlags) {
        // When the flags report nothing changed and the composer is skipping, the wrapper is not
        // emitted again.
        if (($diffFlags & 0xb) == 2 && $composer.getSkipping()) {
            $composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-353360312, $diffFlags, -1, "org.pridara.duchinese.views.flashcards.FlashcardsActivity.onCreate.<anonymous>.<anonymous> (FlashcardsActivity.kt:63)");
            }
            // The inner screen lambda is created through composableLambda with this composer, so
            // its instance is kept in the composition across recompositions.
            ScreenWrapper.wrap((Function2) ComposableLambdaKt.composableLambda($composer, -1356742123, true, new FlashcardsScreen(activity)),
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
