/*
 * Draws a clickable chevron that flips between two orientations. A 16dp canvas strokes a caret
 * path, and an animated vertical scale turns it upside down whenever isOpen changes.
 */
package app.compose

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme

@Composable
fun ChevronView(
    isOpen: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Animates from 1 to -1 over 200 ms. Midway the value passes 0, so the chevron briefly
    // flattens to a line before reappearing inverted.
    val flipScale by animateFloatAsState(
        targetValue = if (isOpen) -1f else 1f,
        animationSpec = tween(durationMillis = 200)
    )
    var chevronColor = AppTheme.colors.primary

    Box(
        modifier = modifier
            .clickable { onToggle() }
            .padding(16.dp) // Total click area = 16 + 16 + 16 = 48dp
    ) {
        Canvas(modifier = Modifier.size(16.dp)) {
            // Flips the chevron vertically around its center while animating
            scale(scaleX = 1f, scaleY = flipScale) {
                drawPath(chevronPath(size.width, size.height), chevronColor, style = Stroke(width = 2.dp.toPx()))
            }
        }
    }
}

/**
 * Builds an upward-pointing caret. For a 16 by 16 area it runs from (0,12) up to (8,4) and back
 * down to (16,12), leaving a quarter of the height free above and below so the flipped shape stays
 * inside the canvas.
 */
fun chevronPath(width: Float, height: Float): Path {
    val path = Path()
    val bottom = height * 3 / 4
    path.moveTo(0f, bottom)
    path.lineTo(width / 2, height / 4)
    path.lineTo(width, bottom)
    return path
}
