/*
 * The middle layer of the flashcards Compose tree. RootContent in FlashcardsActivity composes it,
 * and it places CardContent, keyed as a composable lambda, inside a ContentSurface. It holds only
 * the activity reference, which it hands down so that CardContent can reach the view model.
 */
package org.pridara.duchinese.ui.views.flashcards;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import theme.ContentSurface;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class SessionContent extends Lambda implements Function2 {
    final FlashcardsActivity activity;

    @Override
    public Object invoke(Object composer, Object changed) {
        content((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void content(Composer composer, int changed) {
        // Skips the group when the change flags report no change and the composer is skipping.
        if ((changed & 0xb) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(219051166, changed, -1, "org.pridara.duchinese.ui.views.flashcards.FlashcardsActivity.onCreate.<anonymous>.<anonymous> (FlashcardsActivity.kt:64)");
            }

            // CardContent is built with this same activity each time, so the card screen renders
            // the activity's current view model.
            ContentSurface.show((Function2) ComposableLambdaKt.composableLambda(
                            composer,
                            1443899825,
                            true,
                            new CardContent(activity)),
                    composer,
                    6);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    SessionContent(FlashcardsActivity activity) {
        super(2);
        this.activity = activity;
    }
}
