/*
 * Renders one section of items from a ListSection model as a header row, an optional subtitle and
 * a horizontally scrolling row of items. Every value shown comes from viewModel: title,
 * pagingEnabled, moreUrl, listSubtitle, visibleItems and hasProgress. Clicks on the more link and
 * on items are passed to the caller's callbacks. A shuffle click instead calls updateStartIndex on
 * the model and then logs an analytics event.
 */
package ui.sections

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.content2.Analytics
import app.dictionary.views.AppTheme
import app.sections.ListSection
import app.ui.image.SmallLessonItem
import org.pridara.duchinese.R
import org.pridara.duchinese.models.ItemModel

/**
 * The modifier parameter applies only to the outer Column. Inner rows build their own modifiers
 * from Modifier.
 */
@Composable
fun ListSectionView(
    viewModel: ListSection,
    onItemClick: (ItemModel) -> Unit,
    onMoreClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        // The header keeps the content padding on both sides, so the title and the trailing
        // control line up with the scrolling row below.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppTheme.dimens.contentPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all the width left after the trailing control, which
            // stays at its natural size.
            Text(
                text = viewModel.getTitle(),
                modifier = Modifier.weight(1f),
                color = AppTheme.colors.onBackground,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                style = AppTheme.typography.heading
            )
            // Shuffle and more are mutually exclusive. When pagingEnabled is true, the more link
            // is never shown, even if moreUrl is set.
            if (viewModel.pagingEnabled) {
                Row(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .clickable {
                            // The model is changed here directly rather than through a caller
                            // callback. The analytics event is logged after the update.
                            viewModel.updateStartIndex()
                            Analytics.logSectionShuffled()
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The label and the icon sit inside one clickable Row, so tapping either one
                    // shuffles.
                    Text(
                        text = stringResource(id = R.string.shuffle),
                        color = AppTheme.colors.onBackground,
                        maxLines = 1,
                        style = AppTheme.typography.body
                    )
                    // The icon reuses the shuffle string as its content description.
                    Icon(
                        painterResource(id = R.drawable.ic_shuffle),
                        contentDescription = stringResource(
                            id = R.string.shuffle
                        ),
                        modifier = Modifier.padding(start = 4.dp),
                        tint = AppTheme.colors.onBackground,
                    )
                }
            } else {
                // The link appears only when moreUrl is non-null, and moreUrl is what
                // onMoreClick receives rather than displayed text.
                viewModel.moreUrl?.let {
                    Text(
                        text = stringResource(id = R.string.more),
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .clickable { onMoreClick(it) },
                        color = AppTheme.colors.accent,
                        maxLines = 1,
                        style = AppTheme.typography.body
                    )
                }
            }
        }
        // The subtitle appears only when listSubtitle is non-null. An empty string still adds a
        // padded Text.
        viewModel.listSubtitle?.let {
            Text(
                text = it,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .padding(horizontal = AppTheme.dimens.contentPadding),
                color = AppTheme.colors.onBackground,
                style = AppTheme.typography.body
            )
        }
        // The order of modifiers matters here. Padding placed after horizontalScroll is part of
        // the scrolled content, so the inset scrolls with the items. animateContentSize comes
        // before the scroll, so it animates the row's own size. spacedBy adds 16dp only between
        // items, not at the edges.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .animateContentSize()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = AppTheme.dimens.contentPadding)
                .padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The click passes item.itemState, not the item, and every item gets the same
            // isFreeText flag.
            viewModel.visibleItems.forEach { item ->
                SmallLessonItem(
                    viewModel = item,
                    onClick = { onItemClick(item.getItemState())},
                    isFreeText = viewModel.hasProgress
                )
            }
        }
    }
}
