/*
 * Renders one "continue studying" card from a ContinueStudyingViewModel and sends user actions
 * back through caller-supplied callbacks. The view model's status sets the header label, the
 * fading and whether the Read button shows. Its multi-lesson flag picks the title line limit, the
 * progress bar and which model the details callback receives. The composable keeps no state of its
 * own; every decision is read again from the view model on each recomposition.
 */
package app.continuestudying

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.compose.SizeMode
import app.compose.primaryButton
import app.compose.regularButton
import components.LessonProgressBarView
import components.LevelView
import components.NewBadge
import app.ui.image.ItemImage
import org.pridara.duchinese.R
import org.pridara.duchinese.models.ContinueStudyingItem
import org.pridara.duchinese.models.ItemModel
import app.study.ContinueStudyingViewModel
import app.dictionary.views.AppTheme

/**
 * Multi-lesson is checked first, so when both flags are true the collection model wins. If neither
 * flag is set, or the chosen model is null, onShowDetails is not called and the overview button
 * does nothing.
 */
private fun openDetails(viewModel: ContinueStudyingViewModel, onShowDetails: (ItemModel) -> Unit) {
    if (viewModel.isMultiLesson) {
        viewModel.collectionItemModel?.let(onShowDetails)
    } else if (viewModel.isNonStory) {
        viewModel.suggestedLessonModel?.let(onShowDetails)
    }
}

/**
 * Forwards the view model's studyItem unchanged; the Read button calls this only when the status
 * is not SOON.
 */
private fun studyAction(viewModel: ContinueStudyingViewModel, onStudy: (ContinueStudyingItem) -> Unit) {
    onStudy(viewModel.studyItem)
}

/**
 * Card layout from top to bottom: a header with the status and a delete button, the image with the
 * titles, then a progress bar or level, then the action buttons. The width arrives as a plain
 * Float and is read as dp, so 300f gives a 300dp card.
 */
@Composable
fun ContinueStudyingView(
    viewModel: ContinueStudyingViewModel,
    width: Float,
    onDelete: () -> Unit,
    onShowDetails: (ItemModel) -> Unit,
    onStudy: (ContinueStudyingItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // Only the status label and the image/title row use this alpha. The delete button and the
    // action buttons stay fully opaque even for SOON items.
    val alpha = if (viewModel.status == ContinueStudyingViewModel.ContinueStudyingStatus.SOON) 0.7f else 1.0f
    // Because this when is used as an expression, it must cover every status, so adding a status
    // forces a new label here.
    val statusLabel = when (viewModel.status) {
        ContinueStudyingViewModel.ContinueStudyingStatus.NEXT -> "Read next"
        ContinueStudyingViewModel.ContinueStudyingStatus.CONTINUE_READING -> "Continue reading"
        ContinueStudyingViewModel.ContinueStudyingStatus.SOON -> "Coming soon"
    }

    // Shadow, background and border all use the same rounded shape, so the shadow and border
    // follow the card's corners.
    Column(
        modifier = modifier
            .width(width.dp)
            .shadow(4.dp, RoundedCornerShape(AppTheme.dimens.cornerRadius))
            .background(AppTheme.colors.card, RoundedCornerShape(AppTheme.dimens.cornerRadius))
            .border(1.dp, AppTheme.colors.border, RoundedCornerShape(AppTheme.dimens.cornerRadius))
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // SpaceBetween pins the status group to the left and the delete button to the right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The calendar icon appears only for SOON. It carries its own 0.7 alpha because it
                // sits outside the faded content row.
                if (viewModel.status == ContinueStudyingViewModel.ContinueStudyingStatus.SOON) {
                    Icon(
                        painter = painterResource(R.drawable.ic_calendar),
                        contentDescription = null,
                        modifier = Modifier
                            .size(16.dp)
                            .alpha(0.7f),
                        tint = AppTheme.colors.text
                    )
                }
                Text(
                    text = statusLabel,
                    color = AppTheme.colors.text,
                    style = AppTheme.typography.body,
                    modifier = Modifier
                        .alpha(alpha)
                        .padding(bottom = 8.dp)
                )
            }
            // The delete button shows for every status and calls onDelete directly.
            IconButton(
                onClick = onDelete,
                modifier = Modifier.size(24.dp),
                content = {
                    Icon(
                        painter = painterResource(R.drawable.ic_trash),
                        contentDescription = "Delete",
                        modifier = Modifier.size(24.dp),
                        tint = AppTheme.colors.text
                    )
                }
            )
        }
        // Putting the alpha on the whole row fades the image and all the text together for SOON
        // items.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(alpha),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The image has a fixed 140×105dp size and is clipped to the card's corner radius. The
            // text column takes whatever width is left.
            ItemImage(
                path = viewModel.imageSource.id,
                url = viewModel.imageSource.url,
                badges = viewModel.badges,
                modifier = Modifier
                    .size(140.dp, 105.dp)
                    .clip(RoundedCornerShape(AppTheme.dimens.cornerRadius))
            )
            // weight(1f) gives this column all the row width left after the 140dp image and the
            // 8dp gap, so long titles wrap or ellipsize instead of pushing the image.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Multi-lesson items allow two title lines, other items three.
                Text(
                    text = viewModel.displayTitle,
                    color = AppTheme.colors.text,
                    style = AppTheme.typography.title,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (viewModel.isMultiLesson) 2 else 3
                )
                // The collection subtitle appears only when collectionTitle is non-null.
                viewModel.collectionTitle?.let { title ->
                    Text(
                        text = title,
                        color = AppTheme.colors.secondaryText,
                        style = AppTheme.typography.caption,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
                if (viewModel.isSuggestedNew) {
                    NewBadge(
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }
        // Multi-lesson items show lesson progress. Other items show their level centered, with
        // 26dp of padding below it.
        if (viewModel.isMultiLesson) {
            LessonProgressBarView(
                viewModel = viewModel.progress
            )
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 26.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                LevelView(
                    level = viewModel.level
                )
            }
        }
        // IntrinsicSize.Min together with fillMaxHeight on both buttons gives them the height of
        // the taller one, for example when one label wraps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The click goes through openDetails, which may do nothing for an item that is neither
            // multi-lesson nor non-story.
            regularButton(
                text = viewModel.overviewLabel,
                onClick = { openDetails(viewModel, onShowDetails) },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                sizeMode = SizeMode.STRETCH
            )
            // For SOON items the Read button is omitted, so the overview button, as the only
            // weighted child, fills the whole row.
            if (viewModel.status != ContinueStudyingViewModel.ContinueStudyingStatus.SOON) {
                // The view model's lessonType is passed as premiumFeature, and the click hands
                // studyItem to onStudy through studyAction.
                primaryButton(
                    text = "Read",
                    iconRes = R.drawable.ic_play,
                    iconAtEnd = true,
                    sizeMode = SizeMode.STRETCH,
                    premiumFeature = viewModel.lessonType,
                    onClick = { studyAction(viewModel, onStudy) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        }
    }
}
