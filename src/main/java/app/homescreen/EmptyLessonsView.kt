/*
 * Shows the centred message for an empty lesson list, taking its icon, title and hint from an
 * EmptyState.
 */
package app.homescreen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme

/**
 * The centred message of a list with no lessons: the state's icon, title and hint. A null state
 * (a filtered list) shows only a title saying that nothing matched.
 */
@Composable
fun EmptyLessonsView(emptyState: EmptyState?, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so anything it adds applies outside this view's own
    // padding.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (emptyState != null) {
            // The tint replaces the drawable's own colours with the secondary text colour; a null
            // description means accessibility services skip the icon.
            Image(
                painter = painterResource(emptyState.getIconRes()),
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                colorFilter = ColorFilter.tint(AppTheme.colors.secondaryText)
            )
        }
        // The only text that does not depend on the state, so it is shown in both cases.
        Text(
            text = emptyState?.getTitle() ?: "No readings found",
            style = AppTheme.typography.headline,
            color = AppTheme.colors.text,
            textAlign = TextAlign.Center
        )
        // Shown only with a state, so a null state shows the title alone.
        if (emptyState != null) {
            Text(
                text = emptyState.getHint(),
                style = AppTheme.typography.body,
                color = AppTheme.colors.secondaryText,
                textAlign = TextAlign.Center
            )
        }
    }
}
