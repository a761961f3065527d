/*
 * Runs onDismiss once the press ends in a release; a press that is cancelled, either reported or
 * thrown, skips it.
 */
package app.flashcards

import androidx.compose.foundation.gestures.PressGestureScope
import java.util.concurrent.CancellationException

private suspend fun CardViewDismissAction(
    receiver: PressGestureScope,
    onDismiss: () -> Unit
) {
    if (try {
        receiver.tryAwaitRelease()
    } catch (e: CancellationException) {
        false
    }) {
        onDismiss()
    }
}
