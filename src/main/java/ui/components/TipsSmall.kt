/*
 * Renders a fixed badge: a rounded row holding the text "TIPS" followed by a down-arrow icon, both
 * in the primary colour on the background colour. It takes no parameters and has no click
 * handling, so any interaction is left to the caller that places it.
 */
package ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import org.pridara.duchinese.R

@Composable
fun TipsSmall() {
    // Clip comes before background so the fill takes the rounded shape, and padding comes last so
    // the 8dp spacing sits inside the coloured area.
    Row(
        Modifier
            .clip(RoundedCornerShape(AppTheme.dimens.cornerRadius))
            .background(AppTheme.colors.background)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "TIPS",
            color = AppTheme.colors.primary,
            style = AppTheme.typography.labelSmall
        )

        // A null contentDescription marks the arrow as decorative, leaving the text as the badge's
        // readable content.
        Icon(
            painter = painterResource(id = R.drawable.arrow_down),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = AppTheme.colors.primary
        )
    }
}
