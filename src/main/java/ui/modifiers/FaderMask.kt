/*
 * Adds a Compose modifier that fades content to transparent along one edge. The content is drawn
 * into an offscreen layer. Next, a gradient from opaque black to transparent is drawn with DST_IN
 * over a strip fadeSize wide at the chosen edge. DST_IN keeps each content pixel only as far as
 * the gradient's alpha allows. Restoring the layer then puts the masked result onto the canvas.
 */
package ui.modifiers

import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun Modifier.faderMask(
    fadeDirection: FadeDirection,
    fadeSize: Dp = 100.dp,
    linear: Boolean = false
) = composed {
    drawWithContent {
        val fadeSizePx = fadeSize.toPx()
        // In non-linear mode the strip stays fully opaque for three quarters of its width and
        // fades only over the outer quarter, so a 100 dp strip fades across its outermost 25 dp.
        // In linear mode the fade runs evenly across the whole strip.
        val colors = if (linear) {
            intArrayOf(Color.Black.toArgb(), Color.Transparent.toArgb())
        } else {
            intArrayOf(
                Color.Black.toArgb(),
                Color.Black.toArgb(),
                Color.Black.toArgb(),
                Color.Black.toArgb(),
                Color.Transparent.toArgb()
            )
        }

        val colorStops = if (linear) {
            floatArrayOf(0f, 1f)
        } else {
            floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f)
        }

        drawIntoCanvas { canvas ->
            val width = size.width
            val height = size.height
            val layerCount = canvas.nativeCanvas.saveLayer(
                null,
                Paint()
            )
            drawContent()
            val paint = Paint().apply {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            }

            val maskPaint = Paint().apply {
                color = Color.Black.toArgb()
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            }
            // DST_IN with opaque black over the full size leaves every pixel of the layer as it
            // is.
            canvas.nativeCanvas.drawRect(
                0f, 0f, width, height,
                maskPaint
            )
            when (fadeDirection) {
                FadeDirection.TOP -> {
                    // TOP and START reverse the colors so that the transparent end lies at
                    // coordinate 0, the outer edge, and the opaque end faces the interior.
                    paint.shader = LinearGradient(
                        0f, 0f, 0f, fadeSizePx,
                        colors.reversedArray(),
                        colorStops,
                        Shader.TileMode.CLAMP
                    )
                    canvas.nativeCanvas.drawRect(0f, 0f, width, fadeSizePx, paint)
                }

                FadeDirection.BOTTOM -> {
                    paint.shader = LinearGradient(
                        0f, height - fadeSizePx, 0f, height,
                        colors,
                        colorStops,
                        Shader.TileMode.CLAMP
                    )
                    canvas.nativeCanvas.drawRect(0f, height - fadeSizePx, width, height, paint)
                }

                FadeDirection.START -> {
                    paint.shader = LinearGradient(
                        0f, 0f, fadeSizePx, 0f,
                        colors.reversedArray(),
                        colorStops,
                        Shader.TileMode.CLAMP
                    )
                    canvas.nativeCanvas.drawRect(0f, 0f, fadeSizePx, height, paint)
                }

                FadeDirection.END -> {
                    paint.shader = LinearGradient(
                        width - fadeSizePx, 0f, width, 0f,
                        colors,
                        colorStops,
                        Shader.TileMode.CLAMP
                    )
                    canvas.nativeCanvas.drawRect(width - fadeSizePx, 0f, width, height, paint)
                }
            }

            // Restoring to the saved count draws the masked layer back onto the canvas; without
            // it, later drawing would stay inside the layer.
            canvas.nativeCanvas.restoreToCount(layerCount)
        }
    }
}
