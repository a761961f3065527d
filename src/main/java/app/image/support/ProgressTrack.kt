package app.image.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import app.dictionary.views.AppTheme

/** The empty groove a progress bar fills, fully rounded. */
@Composable
fun ProgressTrack(modifier: Modifier) {
    Box(modifier.background(AppTheme.colors.secondarySurface, RoundedCornerShape(percent = 50)))
}

/**
 * Draws a glow of the colour behind the element: a shadow as soft as half of height, from a
 * rectangle with corner radius radiusX, at the given alpha.
 */
fun Modifier.coloredShadowRect(color: Color, alpha: Float, height: Dp, radiusX: Dp): Modifier = drawBehind {
    drawIntoCanvas { canvas ->
        val paint = Paint()
        val frameworkPaint = paint.asFrameworkPaint()
        frameworkPaint.color = Color.Transparent.toArgb()
        frameworkPaint.setShadowLayer(height.toPx() / 2, 0f, 0f, color.copy(alpha = alpha).toArgb())
        canvas.drawRoundRect(0f, 0f, size.width, size.height, radiusX.toPx(), radiusX.toPx(), paint)
    }
}
