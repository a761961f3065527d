/*
 * Fits single-line text to its width by shrinking the font size 5% after each layout that
 * overflows. The text stays hidden until a layout fits.
 */
package app.compose

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.isUnspecified
import app.dictionary.views.AppTheme

@Composable
fun AutoSizedText(modifier: Modifier = Modifier,
                  text: String,
                  style: TextStyle = AppTheme.typography.body,
                  color: Color = style.color) {
    // Starts from the given style. Each shrink changes this state, which triggers another
    // composition and layout pass.
    var resizedTextStyle by remember { mutableStateOf(style) }
    var shouldDraw by remember { mutableStateOf(false) }

    val defaultFontSize = MaterialTheme.typography.body1.fontSize

    Text(
        text = text,
        color = color,
        softWrap = false,
        style = resizedTextStyle,
        modifier = modifier.drawWithContent {
            // Frames laid out at a still-too-large size draw nothing, so the shrinking steps are
            // never visible.
            if (shouldDraw) {
                drawContent()
            }
        },
        onTextLayout = { result ->
            if (result.didOverflowWidth) {
                // An unspecified font size cannot be multiplied, so it first takes Material
                // body1's size. From 16sp the steps go 15.2sp, then 14.44sp.
                if (resizedTextStyle.fontSize.isUnspecified) {
                    resizedTextStyle = resizedTextStyle.copy(fontSize = defaultFontSize)
                }
                resizedTextStyle =
                    resizedTextStyle.copy(fontSize = resizedTextStyle.fontSize * 0.95)
            } else {
                shouldDraw = true
            }
        }
    )
}
