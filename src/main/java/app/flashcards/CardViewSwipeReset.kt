/*
 * Cancels a swipe by zeroing the stored swipe state and mirroring it into dragState, so the values
 * are already cleared before the card animates back to offset 0 with the default spec.
 */
package app.flashcards

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState

private suspend fun CardViewSwipeReset(
    dragState: MutableState<CardSwipeState>,
    offset: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    dragStateStore: MutableState<CardSwipeState>
) {
    setDragState(
        dragStateStore,
        CardSwipeState(forgot = 0f, almost = 0f, gotIt = 0f),
    )
    dragState.value = getDragState(dragStateStore)
    offset.animateTo(targetValue = 0f)
}
