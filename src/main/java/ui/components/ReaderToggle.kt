/*
 * Draws a small pill-shaped switch whose round thumb springs between two positions. It holds no
 * state of its own: a tap sends the inverted value through onCheckedChange, and the switch only
 * moves once the caller passes the new checked value back in. The outer Box supplies the border,
 * clipping and tap handling, while two inner boxes draw the fill and the thumb.
 */
package ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme

@Composable
fun ReaderToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Horizontal thumb position in dp, relative to the track's center.
    val thumbOffset by animateFloatAsState(
        targetValue = if (checked) 6f else -6f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
        label = "thumb offset"
    )

    // The 12dp padding comes before clip and clickable, so it adds space outside the pill and is
    // not part of the tap area.
    Box(
        modifier = modifier
            .padding(12.dp)
            .clip(RoundedCornerShape(50))
            .border(2.dp, AppTheme.colors.primary, RoundedCornerShape(50))
            .clickable { onCheckedChange(!checked) },
    ) {
        // This fixed 28 by 16 dp track sets the toggle's size and is filled with the primary
        // colour only while checked.
        Box(
            Modifier
                .width(28.dp)
                .height(16.dp)
                .background(if (checked) AppTheme.colors.primary else Color.Transparent)
        )
        // The 16dp thumb is centred and shifted by plus or minus 6dp, so its outer edge reaches 6
        // + 8 = 14dp from centre, exactly half the 28dp track width.
        Box(
            Modifier
                .size(16.dp)
                .offset(x = thumbOffset.dp)
                .clip(CircleShape)
                .background(AppTheme.colors.surface)
                .border(2.dp, AppTheme.colors.primary, CircleShape)
                .align(Alignment.Center)
        )
    }
}
