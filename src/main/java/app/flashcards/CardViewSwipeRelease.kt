/*
 * Finishes a swipe by animating the card to targetOffset over 200 ms and reporting its direction.
 * It then clears the stored swipe state and copies it back into dragState.
 */
package app.flashcards

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

private suspend fun CardViewSwipeRelease(
    offset: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    targetOffset: Float,
    onSwiped: (SwipeDirection) -> Unit,
    dragState: MutableState<CardSwipeState>,
    dragStateStore: MutableState<CardSwipeState>
) {
    offset.animateTo(targetOffset, animationSpec = tween(durationMillis = 200))
    // The direction comes from the final sign: 400 gives RIGHT, while -400 and exactly 0 both give
    // LEFT.
    onSwiped(
        if (offset.value > 0f) SwipeDirection.RIGHT else SwipeDirection.LEFT
    )
    setDragState(
        dragStateStore,
        CardSwipeState(forgot = 0f, almost = 0f, gotIt = 0f),
    )
    dragState.value = getDragState(dragStateStore)
}
