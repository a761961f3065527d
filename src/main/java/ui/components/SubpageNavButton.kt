/*
 * Draws a rounded, tappable card that links to a subpage of the given SubpageType, in one of two
 * layouts. The selected flag picks the layout: a wide row with an invitation line and a trailing
 * chevron, or a compact column with the icon above the title. Press feedback comes only from the
 * surface tint, which reads the same interaction source that the inner clickable reports presses
 * to.
 */
package ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.ui.theme.staticTextStyle
import org.pridara.duchinese.R
import org.pridara.duchinese.models.SubpageType

@Composable
fun SubpageNavButton(
    type: SubpageType,
    selected: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same source survives recomposition; it must be the very instance passed to
    // clickable below, since that is where press events are emitted, and isPressed would otherwise
    // stay false.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // When selected, the card is inset by the medium spacing on both sides. The background is
    // onSurface at 20% alpha, rising to 40% while a press is in progress.
    Surface(
        modifier =
            modifier.padding(
                horizontal = if (selected) AppTheme.spacing.medium else 0.dp,
            ),
        shape = RoundedCornerShape(AppTheme.spacing.large),
        color = AppTheme.colors.onSurface.copy(alpha = if (isPressed) 0.4f else 0.2f),
        shadowElevation = 0.dp,
    ) {
        // With indication set to null no ripple is drawn, so the alpha change on the Surface is
        // the only visible press feedback; the tap area is this Box, which is sized by its
        // content.
        Box(
            modifier =
                Modifier.clickable(
                    indication = null,
                    interactionSource = interactionSource,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            if (selected) {
                IntroBody(
                    type = type,
                )
            } else {
                NavBody(
                    type = type,
                )
            }
        }
    }
}
/**
 * Unselected layout: a full-width column with the subpage icon at 24dp height above its title,
 * both centred horizontally and 8dp apart inside 16dp padding.
 */
@Composable
private fun NavBody(
    type: SubpageType,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            painter = painterResource(type.imageRes),
            contentDescription = null,
            modifier = Modifier.height(24.dp),
            tint = AppTheme.colors.icon,
        )
        Text(
            text = type.title,
            color = AppTheme.colors.text,
            style = AppTheme.typography.label.staticTextStyle(),
        )
    }
}

/**
 * Selected layout: a full-width row whose icon, text and chevron are vertically centred and
 * separated by 16dp, with less vertical padding than the unselected column.
 */
@Composable
private fun IntroBody(
    type: SubpageType,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(type.imageRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = AppTheme.colors.icon,
        )

        // The title is lowercased inside the sentence, so a title of "Stories" renders as "Learn
        // more about our stories".
        Text(
            text = "Learn more about our ${type.title.lowercase()}",
            color = AppTheme.colors.text,
            style = AppTheme.typography.body.staticTextStyle(),
        )

        // Taking all remaining width, the weighted spacer pushes the chevron to the trailing edge
        // of the row; the 16dp spacing still applies on both sides of it.
        Spacer(modifier = Modifier.weight(1f))

        Icon(
            painter = painterResource(R.drawable.chevron_forward),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = AppTheme.colors.icon,
        )
    }
}
