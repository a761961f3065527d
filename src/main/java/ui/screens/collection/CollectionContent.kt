/*
 * Draws the body of a lesson collection screen: a header with title, optional progress bar,
 * description and buttons, then a list of lesson rows followed by greyed placeholder rows.
 * CollectionContent builds the header and passes bookmark, download and audiobook taps back to the
 * caller through its callbacks. LessonsList chooses between a loading state, an empty message and
 * the rows. Each real row is a LessonItem and each pending slot is a PlaceholderLessonItem, and
 * both use the same layout: a left strip with a divider line above and below. Numbering runs on
 * from the real rows into the placeholders, and the only state held here is the remembered
 * progress value.
 */
package ui.screens.collection

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.pridara.duchinese.R
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument
import app.dictionary.views.AppTheme
import components.OpenDocument
import app.compose.SizeMode
import components.levelColor
import widgets.DownloadButton
import widgets.LoadingIndicator
import widgets.actionButton
import components.ExpandableText
import components.LessonProgressBarView
import app.ui.image.LessonHeaderImage
import app.text.freeUntilLabel
import app.ui.theme.staticTextStyle
import app.study.LessonProgressViewModel
import app.downloads.DownloadState

/**
 * Turns a loaded page of lessons into rows, with read state looked up by each lesson's identifier
 * in readLessons. placeholderCount and lessonCount only decide how many "future" rows are appended
 * after the real ones.
 */
@Composable
fun LessonsList(
    lessons: List<ListDocument>,
    readLessons: Set<String>,
    isDownloading: Boolean,
    collectionType: CRCollection.Type,
    placeholderCount: Int = 0,
    lessonCount: Int = 0,
    onLessonOpen: (ListDocument) -> Unit,
    onLessonReadToggle: (ListDocument) -> Unit = {}
) {
    // Branch order matters: isDownloading is tested first, so the loading indicator replaces the
    // whole list even when lessons are already present.
    when {
        isDownloading -> {
            Box(
                modifier = Modifier.fillMaxWidth().height(200.dp),
                contentAlignment = Alignment.Center
            ) {
                LoadingIndicator()
            }
        }

        // The empty message needs both an empty list and a zero placeholderCount. An empty list with
        // placeholderCount above 0 falls through to the else branch and shows placeholders only.
        lessons.isEmpty() && placeholderCount == 0 -> {
            Box(
                modifier = Modifier.fillMaxWidth().height(200.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("No lessons", style = MaterialTheme.typography.bodyLarge)
            }
        }

        else -> {
            Column {
                // The list index, not any field of the lesson, supplies the number or "Chapter N"
                // label shown in each row.
                lessons.forEachIndexed { index, lesson ->
                    LessonItem(
                        index = index,
                        isForStory = collectionType == CRCollection.Type.STORY,
                        lesson = lesson,
                        isRead = readLessons.contains(lesson.identifier),
                        onOpenClick = { onLessonOpen(lesson) },
                        onReadToggleClick = { onLessonReadToggle(lesson) }
                    )
                }
                // With lessons present, add the not yet loaded remainder of the pending count.
                val placeholdersToShow = if (lessons.isNotEmpty()) {
                    // Worked example: placeholderCount 2, lessonCount 10 and 6 loaded
                    // lessons give 2 + (10 - 6) = 6 placeholders. When more lessons are loaded
                    // than are pending, coerceAtLeast(0) stops the difference from cutting into
                    // placeholderCount.
                    placeholderCount + (lessonCount - lessons.size).coerceAtLeast(0)
                } else {
                    // With no lessons loaded, lessonCount is ignored and only
                    // placeholderCount placeholders are drawn.
                    placeholderCount
                }
                if (placeholdersToShow > 0) {
                    repeat(placeholdersToShow) { index ->
                        PlaceholderLessonItem(lessons.size + index, collectionType == CRCollection.Type.STORY)
                    }
                }
            }
        }
    }
}

/**
 * One tappable lesson row. A tap anywhere on it calls onOpenClick, while the read marker at the
 * end has its own tap handler that calls onReadToggleClick. isForStory switches the label from a
 * number plus the lesson title to a single "Chapter N" text.
 */
@Composable
fun LessonItem(
    index: Int,
    isForStory: Boolean,
    lesson: ListDocument,
    isRead: Boolean,
    onOpenClick: () -> Unit,
    onReadToggleClick: () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .background(AppTheme.colors.background)
            .pointerInput(onOpenClick) { detectTapGestures(onTap = { onOpenClick() }) },
        horizontalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // Level colour strip
        Box(
            modifier = Modifier
                .width(8.dp)
                .fillMaxHeight()
                .background(levelColor(CoreWord.Level.parse(lesson.level), AppTheme.colors))
        )
        // IntrinsicSize.Min on the outer row lets the strip's fillMaxHeight match this column's
        // height, which is the dividers plus content row of at least 60dp.
        Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(AppTheme.colors.divider)
            )
            Row(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .heightIn(min = 60.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only non-story rows show a separate number, because story rows already carry the
                // number in their "Chapter N" title.
                if (!isForStory) {
                    Text(
                        text = (index + 1).toString(),
                        color = AppTheme.colors.text,
                        style = AppTheme.typography.label.copy(fontWeight = FontWeight.Medium)
                    )
                }
                // weight(1f) lets the title take the remaining width, which pushes the lock, free
                // label and read marker to the end. maxLines 1 with ellipsis keeps long titles
                // from growing the row.
                Text(
                    text = if (isForStory) "Chapter ${index + 1}" else lesson.title,
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 16.dp),
                    color = AppTheme.colors.text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTheme.typography.body
                )
                Row(
                    modifier = Modifier.padding(end = AppTheme.dimens.horizontalPadding),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The lock takes precedence: a locked lesson never shows the free-until badge,
                    // even if freeUntil is set.
                    if (lesson.isLocked) {
                        Image(
                            painter = painterResource(R.drawable.ic_lessonlock),
                            contentDescription = "",
                            modifier = Modifier.size(24.dp)
                        )
                    } else if (lesson.freeUntil != null) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painter = painterResource(R.drawable.ic_free_lesson),
                                contentDescription = "",
                                modifier = Modifier.size(24.dp)
                            )
                            // When freeUntilLabel() returns null, the badge still shows its icon,
                            // with an empty label next to it. The 60dp maximum width with two
                            // lines wraps longer labels instead of squeezing the title.
                            Text(
                                text = lesson.freeUntil.freeUntilLabel() ?: "",
                                modifier = Modifier.widthIn(max = 60.dp),
                                color = AppTheme.colors.text,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                style = AppTheme.typography.caption.staticTextStyle()
                            )
                        }
                    }
                    // The 40dp box gives the 24dp read icon a larger touch target. Its tap runs
                    // onReadToggleClick rather than the row's open action.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .pointerInput(onReadToggleClick) { detectTapGestures(onTap = { onReadToggleClick() }) },
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(
                                if (isRead) R.drawable.lesson_read else R.drawable.lesson_not_read
                            ),
                            contentDescription = if (isRead) "Marked as read" else "Mark as read",
                            modifier = Modifier.size(24.dp)
                        )
                    }
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(AppTheme.colors.divider)
            )
        }
    }
}

@Composable
fun PlaceholderLessonItem(index: Int, isForStory: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .background(AppTheme.colors.background),
        horizontalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        Box(
            modifier = Modifier
                .width(8.dp)
                .fillMaxHeight()
                .background(AppTheme.colors.divider)
        )
        Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(AppTheme.colors.divider)
            )
            Row(
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .heightIn(min = 60.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // In the non-story branch nothing in this row has a weight, so the "future lesson"
                // caption sits 8dp after the number rather than at the end. In the story branch,
                // the weighted chapter title pushes the caption to the end.
                if (!isForStory) {
                    Text(
                        text = (index + 1).toString(),
                        color = AppTheme.colors.disabledText,
                        style = AppTheme.typography.label.copy(fontWeight = FontWeight.Medium)
                    )
                } else {
                    Text(
                        text = "Chapter ${index + 1}",
                        modifier = Modifier.weight(1f),
                        color = AppTheme.colors.disabledText,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTheme.typography.body
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = stringResource(R.string.future_lesson),
                        color = AppTheme.colors.disabledText,
                        style = AppTheme.typography.caption
                    )
                    Icon(
                        painter = painterResource(R.drawable.ic_lesson_clock),
                        contentDescription = "Coming soon",
                        tint = AppTheme.colors.disabledText
                    )
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(AppTheme.colors.divider)
            )
        }
    }
}

/**
 * Builds the collection header. Bookmark and download buttons appear only when collection.type is
 * STORY, the progress bar only when progressModel is non-null, and the description only when it is
 * non-empty. The audiobook button is always shown.
 */
@Composable
fun CollectionContent(
    itemModel: ItemModel,
    collection: CRCollection,
    isBookmarked: Boolean = false,
    mode: DownloadState = DownloadState.notDownloaded,
    progressModel: LessonProgressViewModel? = null,
    isDownloading: Boolean = false,
    onBookmarkClick: () -> Unit = {},
    onDownloadClick: () -> Unit = {},
    onAudiobookClick: () -> Unit = {}
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        LessonHeaderImage(
            modifier = Modifier.background(Color.Transparent),
            itemModel = itemModel
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppTheme.dimens.horizontalPadding)
                .padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = collection.title,
                modifier = Modifier.padding(bottom = 8.dp),
                color = AppTheme.colors.text,
                style = AppTheme.typography.headline.copy(fontWeight = FontWeight.Medium)
            )
            progressModel?.let { model ->
                // Last progress value recorded by the effect below
                var progress by remember { mutableStateOf<Float?>(null) }
                // progressFraction is read from the model during composition, and a new value
                // restarts the effect below through its key.
                val progressFraction = model.progressFraction
                LaunchedEffect(progressFraction) {
                    if (progress != null) {
                        progress == progressFraction
                    }
                    // The effect runs after composition, so the bar gets startProgress null on the
                    // first pass. It gets the current fraction on the recomposition that this
                    // write triggers.
                    progress = progressFraction
                }
                // started is always true here, so how the bar begins depends only on
                // startProgress.
                LessonProgressBarView(
                    viewModel = model,
                    modifier = Modifier.padding(vertical = 8.dp),
                    started = true,
                    startProgress = progress
                )
            }
            if (collection.description.isNotEmpty()) {
                // The text collapses to 5 lines and can be expanded by the user.
                ExpandableText(
                    text = collection.description,
                    modifier = Modifier.padding(vertical = 16.dp),
                    style = AppTheme.typography.body,
                    maxLines = 5
                )
            }
            if (collection.type == CRCollection.Type.STORY) {
                ActionButtons(
                    isBookmarked = isBookmarked,
                    mode = mode,
                    isDownloading = isDownloading,
                    onBookmarkClick = onBookmarkClick,
                    onDownloadClick = onDownloadClick,
                    modifier = Modifier.padding(top = 16.dp)
                )
            }
            AudiobookButton(
                onClick = onAudiobookClick,
                modifier = Modifier
                    .padding(vertical = 8.dp)
                    .padding(horizontal = 32.dp)
            )
        }
    }
}

/**
 * Right-aligned pair of bookmark and download controls that forwards taps straight to the given
 * callbacks.
 */
@Composable
private fun ActionButtons(
    isBookmarked: Boolean,
    mode: DownloadState,
    isDownloading: Boolean = false,
    onBookmarkClick: () -> Unit,
    onDownloadClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // isEnabled reflects the current bookmark state, not whether the button can be tapped;
            // onBookmarkClick is passed on in both states.
            actionButton(
                title = "Bookmark",
                imageResource = R.drawable.ic_bookmark_sb,
                isEnabled = isBookmarked,
                onAction = onBookmarkClick
            )
            // Both the stored download state (mode) and the in-progress flag are passed through,
            // so the button can tell a running download from the final state.
            DownloadButton(
                downloadState = mode,
                isDownloading = isDownloading,
                onAction = onDownloadClick
            )
        }
    }
}

/**
 * Fixed "Audiobook" entry with a headphones icon in the big size, forwarding its tap to onClick.
 */
@Composable
private fun AudiobookButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    OpenDocument(
        modifier = modifier,
        title = "Audiobook",
        imageResource = R.drawable.ic_headphones_sb,
        sizeMode = SizeMode.BIG,
        onAction = onClick
    )
}
