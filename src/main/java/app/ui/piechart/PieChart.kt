/*
 * Draws a pie chart from a list of values and lets the user select a slice by tapping it. The
 * values are turned into cumulative angle ranges on each composition, and those ranges drive both
 * the tap hit-test and the wedge paths. The selected index lives in the caller's MutableState. It
 * sets a spring-animated scale for each slice and decides which slices get an outline.
 */
package app.ui.piechart

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import app.theme.ThemeColors
import app.dictionary.views.AppTheme
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Angles are in degrees, measured clockwise from the positive x axis as in screen coordinates;
 * endAngle is absolute, not a sweep.
 */
data class SliceDegrees(
    val startAngle: Double,
    val endAngle: Double
)

@Composable
fun PieChart(
    data: List<Double>,
    selectedSlice: MutableState<Int?>
) {
    val colors = AppTheme.colors
    val sliceDegrees = toSliceDegrees(data)
    /**
     * Gives each slice its own animated scale, 1.1 for the selected index and 1 otherwise, so
     * changing the selection springs the old slice back and the new one out.
     */
    val sliceScales = data.indices.map { index ->
        animateFloatAsState(
            targetValue = if (selectedSlice.value == index) 1.1f else 1f,
            animationSpec = spring(),
            label = ""
        )
    }

    Box(
        modifier = Modifier
            .height(180.dp)
            .aspectRatio(1f)
            .pointerInput(sliceDegrees) {
                // Maps the tap to an angle around the chart center and toggles the slice under it.
                detectTapGestures(onTap = { offset ->
                    val angle = atan2(
                        offset.y - size.height / 2,
                        offset.x - size.width / 2
                    ) * (180 / PI)
                    val normalizedAngle = (angle + 360) % 360
                    val selectedIndex = sliceDegrees.indexOfFirst {
                        // atan2 works in y-down screen space and its result is shifted into
                        // 0..360, so -90 becomes 270, matching the arc angles. Neighbouring ranges
                        // share a boundary, so a tap exactly on one goes to the earlier slice.
                        // Tapping the slice that is already selected clears the selection.
                        normalizedAngle in it.startAngle..it.endAngle
                    }
                    selectedSlice.value = if (selectedSlice.value == selectedIndex) null else selectedIndex
                })
            },
        contentAlignment = Alignment.Center
    ) {
        // With empty or all-zero data nothing is drawn, though the box still receives taps.
        if (data.any { it > 0.0 }) {
            Canvas(
                modifier = Modifier
                    .height(180.dp)
                    .aspectRatio(1f)
            ) {
                drawSlices(data, colors, sliceDegrees, sliceScales, selectedSlice, this)
            }
        }
    }
}

private fun drawSlices(
    data: List<Double>,
    colors: ThemeColors,
    sliceDegrees: List<SliceDegrees>,
    sliceScales: List<State<Float>>,
    selectedSlice: MutableState<Int?>,
    canvas: DrawScope
) {
    // The radius comes from the width alone, so the wedges stay circular only because aspectRatio
    // keeps the canvas square.
    val radius = canvas.size.width / 2
    val center = Offset(radius, canvas.size.height / 2)
    // The first three slices get three theme colours; any later slice reuses the first colour.
    data.forEachIndexed { index, _ ->
        val color = when (index) {
            0 -> colors.pieChartFirst
            1 -> colors.pieChartSecond
            2 -> colors.pieChartThird
            else -> colors.pieChartFirst
        }
        val (path, sliceColor) = sliceWithColor(sliceDegrees[index], center, color)
        val scale = sliceScales[index].value
        // Scaling about the center pushes the wedge outward from the chart middle; the selected
        // slice is drawn without the outline.
        canvas.scale(scale, scale, center) {
            canvas.drawPath(path, color = sliceColor)
            if (selectedSlice.value != index) {
                canvas.drawPath(
                    path,
                    color = colors.pieChartOutline,
                    style = Stroke(width = 1.dp.toPx(), cap = StrokeCap.Round)
                )
            }
        }
    }
}

private fun sliceWithColor(
    sliceDegree: SliceDegrees,
    center: Offset,
    color: Color
): Pair<Path, Color> {
    val path = arcPath(
        startAngle = sliceDegree.startAngle,
        endAngle = sliceDegree.endAngle,
        center = center
    )

    // The colour is passed through unchanged; only the path is computed here.
    return Pair(path, color)
}

private fun toSliceDegrees(data: List<Double>): List<SliceDegrees> {
    var startAngle = 0.0
    val rawTotal = data.sum()
    if (rawTotal == 0.0) {
        // A zero total would mean dividing by zero, so every slice gets an empty 0..0 range
        // instead.
        return data.map { SliceDegrees(0.0, 0.0) }
    }
    val values = data.map { it / rawTotal }
    // Each arc is capped at 359.9 degrees, so a single value gives 0..359.9 rather than 0..360.
    // Example: [1, 3] gives fractions 0.25 and 0.75, arcs 90 and 270, and slices 0..90 and
    // 90..360.
    val arcAngles = values.map { min(it * 360, 359.9) }
    return arcAngles.map { endAngle ->
        SliceDegrees(
            startAngle = startAngle,
            endAngle = endAngle + startAngle
        ).also {
            // Each slice starts where the previous one ended, so the ranges run without gaps from
            // 0.
            startAngle = it.endAngle
        }
    }
}

private fun arcPath(
    startAngle: Double,
    endAngle: Double,
    center: Offset
): Path {
    val x = center.x
    val y = center.y
    val path = Path()

    // This is the edge point at the start angle; on a square canvas x and y both equal the radius,
    // so it lies on the circle.
    val c = Offset(
        x = x + (cos(Math.toRadians(startAngle)) * x).toFloat(),
        y = y + (sin(Math.toRadians(startAngle)) * y).toFloat(),
    )

    path.moveTo(x, y)
    path.lineTo(c.x, c.y)
    // The bounding rect spans the whole canvas, from (0,0) to twice the center. The sweep is end
    // minus start, and forceMoveTo false joins the arc to the line just drawn.
    path.arcTo(
        rect = Rect(
            left = x - x,
            top = y - y,
            right = x + x,
            bottom = y + y
        ),
        startAngleDegrees = startAngle.toFloat(),
        sweepAngleDegrees = (endAngle - startAngle).toFloat(),
        forceMoveTo = false
    )
    // Returning to the center closes the wedge, so fill and stroke both follow the same outline.
    path.lineTo(x, y)

    return path
}
