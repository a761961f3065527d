/*
 * Flips a card to 150 and back to 0. Each leg runs 300 ms after its own delay, so the whole run
 * spans about 2100 ms.
 */
package app.flashcards

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween

private suspend fun CardViewFlipAnimation(
    rotation: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>
) {
    rotation.animateTo(
        targetValue = 150f,
        animationSpec = tween(durationMillis = 300, delayMillis = 1000),
    )
    rotation.animateTo(
        targetValue = 0f,
        animationSpec = tween(durationMillis = 300, delayMillis = 500),
    )
}
