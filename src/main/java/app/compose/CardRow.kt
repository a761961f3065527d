/*
 * Two small card helpers: CardRow places the caller's content in one full-width row, centred both
 * ways, and LabelText draws a caption kept to a single line.
 */
package app.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

/** One full-width row of a BorderedCard, its content centred. */
@Composable
fun CardRow(content: @Composable RowScope.() -> Unit) {
    // Filling the width lets Arrangement.Center centre the content across the whole card, not just
    // within the row's own content.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/** A one-line caption under a figure. */
@Composable
fun LabelText(text: String, style: TextStyle, color: Color) {
    // Text too long for the line is cut and ends in an ellipsis instead of wrapping.
    Text(text = text, style = style, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
