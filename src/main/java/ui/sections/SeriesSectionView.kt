/*
 * Renders one series section as a card: a header with category, title, an optional banner image
 * and an optional description, then a horizontally scrolling row of lesson items, then an optional
 * row of up to two buttons. All content is read from the SeriesSection passed in, and no clicks
 * are handled here. Each click goes out through a callback: an item click passes
 * item.getItemState(), the article button passes the section data's buttonUrl, and the lesson-list
 * button passes nothing.
 */
package ui.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.compose.SizeMode
import app.compose.primaryButton
import app.compose.regularButton
import app.dictionary.views.AppTheme
import app.sections.SeriesSection
import app.ui.image.DuImage
import app.ui.image.SmallLessonItem
import org.pridara.duchinese.models.ItemModel

@Composable
fun SeriesSectionView(
    viewModel: SeriesSection,
    onItemClick: (ItemModel) -> Unit,
    onArticleClick: (String) -> Unit,
    onLessonListClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The card has only vertical padding, so each child row sets its own horizontal inset and the
    // item row can scroll right up to the card's edges.
    Column(
        modifier = modifier
            .fillMaxWidth()
            // Only the start side of the card is rounded
            .clip(
                RoundedCornerShape(
                    topStart = AppTheme.dimens.cardCornerRadius,
                    bottomStart = AppTheme.dimens.cardCornerRadius
                )
            )
            .background(AppTheme.colors.surface)
            .padding(vertical = AppTheme.dimens.verticalPadding),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier
                .padding(horizontal = AppTheme.dimens.horizontalPadding)
        ) {
            // The zero spacing keeps the caption and title tight together, while the outer 16dp
            // spacing separates this block from the image and description.
            Column(
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                Text(
                    text = viewModel.category,
                    color = AppTheme.colors.secondaryText,
                    style = AppTheme.typography.caption
                )
                Text(
                    text = viewModel.getTitle(),
                    color = AppTheme.colors.primaryText,
                    style = AppTheme.typography.title
                )
            }
            // The image is left out when imageUrl is null. aspectRatio(3f) makes its height a
            // third of its width, so a 360dp-wide card gives a 120dp-tall image.
            viewModel.imageUrl?.let {
                DuImage(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(3f)
                        .clip(
                            RoundedCornerShape(
                                topStart = AppTheme.dimens.imageCornerRadius,
                                topEnd = AppTheme.dimens.imageCornerRadius
                            )
                        ),
                    url = it
                )
            }
            // When description is null nothing is emitted, so spacedBy adds no extra 16dp gap at
            // the bottom of the header.
            viewModel.description?.let { description ->
                Text(
                    text = description,
                    color = AppTheme.colors.primaryText,
                    style = AppTheme.typography.body
                )
            }
        }
        // The padding comes after horizontalScroll, so it sits inside the scrolled content: the
        // first item starts inset, but items can scroll out to the card edge.
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = AppTheme.dimens.horizontalPadding)
                .padding(top = 16.dp)
        ) {
            for (item in viewModel.items) {
                // The click lambda calls getItemState() when the tap happens, not when the row is
                // composed.
                SmallLessonItem(viewModel = item, onClick = { onItemClick(item.getItemState()) })
            }
        }
        // The row is emitted only when at least one button is possible, so a section without
        // buttons gets no empty 16dp strip.
        if (viewModel.hasButton || viewModel.hasModel) {
            // Min intrinsic height plus fillMaxHeight on each button makes both buttons as tall as
            // the taller one. weight(1f) splits the width evenly when both buttons show, and a
            // single button takes the full width.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .padding(horizontal = AppTheme.dimens.horizontalPadding)
                    .padding(top = 16.dp)
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
            ) {
                if (viewModel.hasButton) {
                    // hasButton alone shows nothing. The section data and its buttonUrl must also
                    // be non-null, otherwise the button is skipped and any lesson-list button
                    // fills the row.
                    viewModel.data?.buttonUrl?.let { articleUrl ->
                        val buttonTitle = when (val buttonTitle = viewModel.buttonTitle) {
                            // A missing title still shows the button, with an empty label.
                            null -> ""
                            else -> buttonTitle
                        }
                        primaryButton(
                            text = buttonTitle,
                            // drawable resource id
                            iconRes = 2131230848,
                            sizeMode = SizeMode.STRETCH,
                            onClick = { onArticleClick(articleUrl) },
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                        )
                    }
                }
                if (viewModel.hasModel) {
                    regularButton(
                        text = viewModel.openLabel,
                        sizeMode = SizeMode.STRETCH,
                        onClick = onLessonListClick,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )
                }
            }
        }
    }

}
