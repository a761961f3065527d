/*
 * Tracks one press gesture: pending stays true while the pointer is down, and onAction receives
 * filter and count only when the press ends in a release rather than a cancellation.
 */
package app.ui.theme

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import java.util.concurrent.CancellationException
import org.pridara.duchinese.ui.fragments.wordList.WordListFragment.ListFilter

private class BadgeButtonAction(
    private val pending: MutableState<Boolean>,
    private val onAction: (ListFilter, Int) -> Unit,
    private val filter: ListFilter,
    private val count: Int,
) {

    suspend fun handlePress(scope: PressGestureScope, offset: Offset ) {

        pending.value = true
        val isReleased = try {

            scope.tryAwaitRelease()

        } catch (e: CancellationException) {
            false
        }

        // Cleared before the check, so the pending flag resets after both a release and a
        // cancelled press.
        pending.value = false

        if (isReleased == true) {
            onAction(filter, count)
        }
    }
}
