/*
 * Shows text cut to a line limit and adds a "Read more" control only when the text layout reports
 * that lines were cut off. Three remembered flags drive it. The layout callback records overflow
 * while the text is collapsed, and one tap turns on both animation and expansion, which removes
 * the line limit. Nothing collapses the text again. The remember calls have no keys, so the state
 * belongs to the call site and stays in place if the text changes.
 */
package components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.dictionary.views.R

@Composable
fun ExpandableText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = AppTheme.typography.bodyMedium,
    maxLines: Int = 5
) {
    var isExpanded by remember { mutableStateOf(false) }
    // This is only written while collapsed. After expansion it keeps its last value, so the check
    // below also tests isExpanded.
    var hasOverflow by remember { mutableStateOf(false) }
    // Size animation is only enabled once the user expands the text
    var animateSize by remember { mutableStateOf(false) }

    // animateContentSize animates the height change when the line limit is lifted, because it is
    // attached to the whole column.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (animateSize) Modifier.animateContentSize() else Modifier)
    ) {
        // With the default limit of 5, a 7-line paragraph shows 5 lines ending in an ellipsis, and
        // hasVisualOverflow is true.
        Text(
            text = text,
            color = AppTheme.colors.onSurface,
            maxLines = if (isExpanded) Int.MAX_VALUE else maxLines,
            overflow = TextOverflow.Ellipsis,
            style = style,
            onTextLayout = { textLayoutResult ->
                if (!isExpanded) hasOverflow = textLayoutResult.hasVisualOverflow
            }
        )

        if (hasOverflow && !isExpanded) {
            Row(
                modifier = Modifier
                    .clickable {
                        // Both flags change in the same click, so the animation modifier is
                        // already in place in the recomposition where the text grows.
                        animateSize = true
                        isExpanded = true
                    }
                    .padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the color is overridden. The font and size follow the body text's style.
                Text(
                    text = "Read more",
                    style = style.copy(color = AppTheme.colors.onSurface),
                    modifier = Modifier.padding(end = 4.dp)
                )
                // The top padding sits inside the 12dp box, which moves the glyph down and leaves
                // it 8dp of height.
                Icon(
                    painter = painterResource(R.drawable.icon_expand),
                    contentDescription = "Expand",
                    modifier = Modifier.size(12.dp).padding(top = 4.dp),
                    tint = AppTheme.colors.onSurface
                )
            }
        }
    }
}
