/*
 * Draws a medium lesson row: a fixed 120×90 dp image with badges on the left, and on the right a
 * text column overlaid by a small bookmark toggle in its top-end corner. All content is read from
 * FavoriteActionViewModel getters during composition, and tapping the bookmark calls its
 * toggleBookmark. The column stacks optional badges, level, optional collection title and title,
 * then pushes an optional progress bar to its bottom edge.
 */
package app.ui.image

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.study.FavoriteActionViewModel
import components.FreeUntilBadge
import components.LevelView
import components.NewBadge
import components.LessonItemProgressBarView
import org.pridara.duchinese.R
import app.ui.theme.staticTextStyle

/**
 * Chooses the bookmark's tap box size: SMALL gives 48 dp and BIG gives 60 dp. Only SMALL is passed
 * in this file.
 */
private enum class BookmarkSize {
    SMALL,
    BIG,
}

@Composable
fun MediumLessonItemView(viewModel: FavoriteActionViewModel, modifier: Modifier = Modifier) {
    // Top alignment keeps the image and the description box level at their top edges.
    Row(
        modifier = modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        //
        // Image
        //
        ItemImage(
            path = viewModel.getLogName(),
            url = viewModel.getImageUrl(),
            badges = viewModel.getBadges(),
            modifier = Modifier.size(width = 120.dp, height = 90.dp)
        )

        //
        // Description
        //
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 3.dp)
                .padding(start = 4.dp)
        ) {
            //
            // Title
            //
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 90.dp)
            ) {
                // The badge row is composed only when at least one badge will appear, so an empty
                // row never adds height above the level.
                if (viewModel.isNew() || viewModel.getFreeUntilText() != null) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        if (viewModel.isNew()) {
                            NewBadge()
                        }
                        // A null free-until text omits that badge. When isNew is also true, both
                        // badges sit side by side.
                        viewModel.getFreeUntilText()?.let {
                            FreeUntilBadge(
                                label = it
                            )
                        }
                    }
                }
                LevelView(
                    level = viewModel.getLevel(),
                    modifier = Modifier.padding(vertical = 2.dp)
                )

                // A null collection title omits the line together with its 2 dp top padding.
                viewModel.getCollectionTitle()?.let {
                    Text(
                        text = it,
                        style = AppTheme.typography.subtitle.staticTextStyle(),
                        color = AppTheme.colors.secondaryText,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
                // The 24 dp end padding matches the bookmark icon's width, so the title does not
                // run under the icon drawn at the top end.
                Text(
                    text = viewModel.getTitle(),
                    style = AppTheme.typography.title,
                    color = AppTheme.colors.primaryText,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier
                        .padding(top = 2.dp, end = 24.dp)
                )
                // The column is at least 90 dp tall, the image's height, and this weighted spacer
                // takes its leftover height. That pushes the progress bar to the bottom.
                Spacer(Modifier.weight(1f))
                // The bar is drawn only when hasProgress is true and a progress view model is also
                // returned.
                if (viewModel.hasProgress()) {
                    viewModel.getProgressViewModel()?.let { progressViewModel ->
                        LessonItemProgressBarView(
                            viewModel = progressViewModel
                        )
                    }
                }
            }

            //
            // Bookmark
            //
            if (viewModel.canBookmark()) {
                // As a sibling of the column inside the Box, the bookmark overlaps the text area
                // instead of taking width from it.
                Bookmark(
                    size = BookmarkSize.SMALL,
                    isBookmarked = viewModel.isBookmarked(),
                    onBookmark = viewModel::toggleBookmark,
                    modifier = Modifier.align(Alignment.TopEnd)
                )
            }
        }
    }
}

@Composable
private fun Bookmark(
    size: BookmarkSize,
    isBookmarked: Boolean,
    onBookmark: () -> Unit,
    modifier: Modifier = Modifier
) {
    val boxSize = when (size) {
        BookmarkSize.SMALL -> 48.dp
        BookmarkSize.BIG -> 60.dp
    }
    // Remembered so that the same source survives recomposition. Together with indication null,
    // taps show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Padding comes before size, so the layout takes 64×80 dp in total. The clickable comes after
    // size, so only the inner 48 dp square responds to taps.
    Box(
        modifier = modifier
            .padding(start = 16.dp, bottom = 32.dp)
            .size(boxSize)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onBookmark,
            ),
        contentAlignment = Alignment.Center
    ) {
        // The 24 dp icon overrides the box's centered alignment and sits in its top-end corner.
        // With a null contentDescription it carries no accessibility label.
        Icon(
            painter = painterResource(
                if (isBookmarked) R.drawable.bookmarked else R.drawable.unbookmarked
            ),
            modifier = Modifier
                .size(24.dp)
                .align(alignment = Alignment.TopEnd),
            contentDescription = null,
            tint = AppTheme.colors.primaryText
        )
    }
}
