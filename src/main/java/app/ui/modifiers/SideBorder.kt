package app.ui.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme

/** The side of an element that sideBorder draws its line on. */
enum class BorderSide { TOP }

/** Draws a 1dp line in the theme's divider colour along one side of the element. */
fun Modifier.sideBorder(side: BorderSide): Modifier = composed {
    val color = AppTheme.colors.divider
    drawBehind {
        val stroke = 1.dp.toPx()
        when (side) {
            BorderSide.TOP -> drawLine(color, Offset(0f, stroke / 2), Offset(size.width, stroke / 2), stroke)
        }
    }
}
