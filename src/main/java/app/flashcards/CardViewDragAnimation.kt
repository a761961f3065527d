/*
 * Applies one drag step: the new offset is the current value plus dragDelta, and it feeds both the
 * swipe state and the snapped position, so 50 plus 10 gives 60 in each.
 */
package app.flashcards

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState

private suspend fun CardViewDragAnimation(
    dragState: MutableState<CardSwipeState>,
    offset: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    dragDelta: Float,
    startOffset: Float,
    dragStateStore: MutableState<CardSwipeState>
) {
    dragState.value = createDragState(startOffset, offset.value + dragDelta)
    setDragState(dragStateStore, dragState.value)
    offset.snapTo(offset.value + dragDelta)
}
