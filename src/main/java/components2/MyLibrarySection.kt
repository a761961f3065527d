/*
 * Draws the home tab's library card: a title above a bordered, flat card holding three tappable
 * rows separated by dividers. MyLibrarySection supplies each row's icon, label and callback, and
 * LibraryRow lays them out as icon, label and a trailing chevron, with the full row width as the
 * tap target. Colours, typography and the corner radius all come from AppTheme, so the card
 * follows whichever theme is active.
 */
package components2

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import org.pridara.duchinese.R

/**
 * The home tab's "My Library" card: one row each for the bookmarked, downloaded and marked-read
 * lessons, in that order, each opening its list through the matching callback.
 */
@Composable
fun MyLibrarySection(
    onBookmarkedClick: () -> Unit,
    onDownloadedClick: () -> Unit,
    onMarkedReadClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied before the 16dp side padding, so placement set by the
    // caller stays outside the inset; the 8dp spacing separates the title from the card.
    Column(
        modifier = modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = stringResource(R.string.my_library_title),
            style = AppTheme.typography.title,
            color = AppTheme.colors.text
        )
        // Elevation is zero so that the 1dp border alone outlines the card against the background.
        Card(
            shape = RoundedCornerShape(AppTheme.dimens.cornerRadius),
            colors = CardDefaults.cardColors(containerColor = AppTheme.colors.cardBackground),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, AppTheme.colors.cardBorder)
        ) {
            // Dividers sit only between rows, so three rows give two dividers and no line along
            // the card's top or bottom edge.
            LibraryRow(R.drawable.ic_bookmark, stringResource(R.string.my_library_bookmarked), onBookmarkedClick)
            HorizontalDivider(color = AppTheme.colors.divider)
            LibraryRow(R.drawable.ic_download, stringResource(R.string.my_library_downloaded), onDownloadedClick)
            HorizontalDivider(color = AppTheme.colors.divider)
            LibraryRow(R.drawable.ic_completed, stringResource(R.string.my_library_marked_read), onMarkedReadClick)
        }
    }
}

@Composable
private fun LibraryRow(@DrawableRes icon: Int, title: String, onClick: () -> Unit) {
    // clickable comes before padding, so the ripple and the tap area also cover the 14dp vertical
    // and 16dp horizontal margins, not just the icon and text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has a null content description because the label beside it already names the
        // row; the tint recolours the drawable to the theme's icon colour whatever its own fill.
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            colorFilter = ColorFilter.tint(AppTheme.colors.icon)
        )
        // Weight 1 gives the label all the width left after the two fixed-size images, which
        // pushes the chevron to the row's end edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = AppTheme.typography.body,
            color = AppTheme.colors.text
        )
        // The chevron is smaller than the leading icon and tinted in the secondary text colour.
        Image(
            painter = painterResource(R.drawable.chevron_right),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            colorFilter = ColorFilter.tint(AppTheme.colors.secondaryText)
        )
    }
}
