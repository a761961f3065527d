/*
 * Runs one press gesture for a button: isDelayed is true while the pointer is held, and onClick
 * fires only when the press ends in a release. A press is ignored entirely when
 * isNewDuButtonEnabled rejects isEnabled.
 */
package app.compose

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import java.util.concurrent.CancellationException

class NewDuButtonDelayedClick(
    private val isDelayed: MutableState<Boolean>,
    private val onClick: () -> Unit,
    private val isEnabled: MutableState<Boolean>
) {

    suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        if (!isNewDuButtonEnabled(isEnabled)) {
            return
        }

        isDelayed.value = true

        // A cancelled press counts as not released.
        val isReleased = try {
            scope.tryAwaitRelease()
        } catch (e: CancellationException) {
            false
        }

        // Cleared after a release and after a cancellation alike.
        isDelayed.value = false
        if (isReleased) {
            onClick()
        }
    }
}
