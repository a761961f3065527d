/*
 * Shows a horizontal row of at most maxSize continue-studying cards. Wide or landscape screens get
 * a freely scrolling row of fixed-width cards, and narrow portrait screens get a snapping row with
 * a page indicator. Both rows key cards by session id and scroll back to the first card when a new
 * item appears at the front. Delete and study taps pass through helpers that log the card's
 * position and the visible count before calling the caller's callbacks. The snapping row works out
 * which card is centered from the list's layout info, and dims every other dot.
 */
package app.continuestudying

import android.content.res.Configuration
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.content2.Analytics
import org.pridara.duchinese.models.ContinueStudyingItem
import org.pridara.duchinese.models.ItemModel
import app.study.ContinueStudyingViewModel
import kotlin.math.abs

/**
 * Renders nothing when the trimmed list is empty, for example with an empty input or a maxSize of
 * 0.
 */
@Composable
fun ContinueStudyingCarousel(
    continueStudies: List<ContinueStudyingViewModel>,
    modifier: Modifier = Modifier,
    maxSize: Int = 5,
    onDelete: (ContinueStudyingViewModel) -> Unit,
    onShowDetails: (ItemModel) -> Unit,
    onStudy: (ContinueStudyingItem) -> Unit,
) {
    val configuration = LocalConfiguration.current
    // Only the first maxSize entries are kept. With 8 entries and the default of 5, cards 6 to 8
    // are never shown, and every index and total logged later counts at most 5.
    val visibleItems = continueStudies.take(maxSize)
    if (visibleItems.isEmpty()) return

    // Either condition picks the wide layout, so a 700dp portrait tablet and a 360dp phone in
    // landscape both get it. Only a portrait screen narrower than 600dp gets the snap view.
    val isWideScreen = configuration.screenWidthDp >= 600
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val useWideLayout = isWideScreen || isLandscape

    if (useWideLayout) {
        WideCarouselView(
            items = visibleItems,
            modifier = modifier,
            onDelete = onDelete,
            onShowDetails = onShowDetails,
            onStudy = onStudy
        )
    } else {
        SnapCarouselView(
            items = visibleItems,
            modifier = modifier,
            onDelete = onDelete,
            onShowDetails = onShowDetails,
            onStudy = onStudy
        )
    }
}

/**
 * Logs first, then hands the view model to the caller. index and totalCards are positions in the
 * visible list, not in the full input.
 */
private fun deleteItem(
    viewModel: ContinueStudyingViewModel,
    index: Int,
    totalCards: Int,
    onDelete: (ContinueStudyingViewModel) -> Unit
) {
    Analytics.logContinueStudyingCardDeleted(index, totalCards)
    onDelete(viewModel)
}

private fun studyItem(
    viewModel: ContinueStudyingViewModel,
    index: Int,
    totalCards: Int,
    onStudy: (ContinueStudyingItem) -> Unit
) {
    // Uses the same order as deleteItem, but the caller receives only the wrapped study item
    // rather than the view model.
    Analytics.logContinueStudyingCardViewed(index, totalCards)
    onStudy(viewModel.studyItem)
}

// Wide screen / landscape mode — fixed card width

@Composable
private fun WideCarouselView(
    items: List<ContinueStudyingViewModel>,
    onDelete: (ContinueStudyingViewModel) -> Unit,
    onShowDetails: (ItemModel) -> Unit,
    onStudy: (ContinueStudyingItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the scroll position survives recomposition and can be driven from the effect
    // below.
    val listState = rememberLazyListState()

    // Previous list, used to scroll back to the start when a new first item appears
    var currentItems by remember { mutableStateOf(items) }

    // Runs again whenever items differs from the last list, and compares it against currentItems,
    // which still holds the prior list. Going from [A, B] to [C, A, B] gives size 3 ≥ 2 and a new
    // first id, so the row animates to card 0. Removing A to leave [B] shrinks the list and does
    // not scroll. On first composition both lists are the same, so nothing scrolls.
    LaunchedEffect(items) {
        if (items.isNotEmpty() && currentItems.isNotEmpty()) {
            val wasAdded = items.size >= currentItems.size
            val firstItemChanged = items.firstOrNull()?.studyItem?.session?.id !=
                    currentItems.firstOrNull()?.studyItem?.session?.id

            if (wasAdded && firstItemChanged) {
                listState.animateScrollToItem(0)
            }
        }
        // Updated after the comparison, even when either list is empty, so the next change
        // compares against this list.
        currentItems = items
    }

    LazyRow(
        modifier = modifier,
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // Session ids serve as keys so animateItem can fade and move a card as it is added or
        // removed, and they must be unique within the list, since LazyRow rejects duplicate keys.
        // index and items.size are captured at composition, so a tap logs the position the card
        // held when it was last composed.
        itemsIndexed(
            items = items,
            key = { _, item -> item.studyItem.session.id }
        ) { index, item ->
            ContinueStudyingView(
                viewModel = item,
                width = 400f,
                onDelete = { deleteItem(item, index, items.size, onDelete) },
                onShowDetails = onShowDetails,
                onStudy = { studyItem(item, index, items.size, onStudy) },
                modifier = Modifier.animateItem(
                    fadeInSpec = tween(250),
                    placementSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
                    fadeOutSpec = tween(250)
                )
            )
        }
    }
}

// ---- Snap / portrait mode ----

@Composable
private fun SnapCarouselView(
    items: List<ContinueStudyingViewModel>,
    onDelete: (ContinueStudyingViewModel) -> Unit,
    onShowDetails: (ItemModel) -> Unit,
    onStudy: (ContinueStudyingItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.dp
    val density = LocalDensity.current
    // Sizes scale with the screen. At 400dp a card is 352dp, the gap 16dp and the side padding
    // 24dp, so a centered card leaves 8dp of each neighbour showing.
    val cardWidthDp = (screenWidthDp * 0.88f)
    val cardSpacing = screenWidthDp * 0.04f
    // Side padding that centers a card in the viewport
    val sidePadding = (screenWidthDp - cardWidthDp) / 2
    val listState = rememberLazyListState()
    // Makes flings come to rest on a card rather than between cards. It shares listState with the
    // row and the centered-index lookup.
    val flingBehavior = rememberSnapFlingBehavior(lazyListState = listState)

    // Previous list, used to scroll back to the start when a new first item appears
    var currentItems by remember { mutableStateOf(items) }

    // Mirrors the wide view's comparison against the previous list, so a new front item also
    // resets the snapped position to card 0.
    LaunchedEffect(items) {
        if (items.isNotEmpty() && currentItems.isNotEmpty()) {
            val wasAdded = items.size >= currentItems.size
            val firstItemChanged = items.firstOrNull()?.studyItem?.session?.id !=
                    currentItems.firstOrNull()?.studyItem?.session?.id

            if (wasAdded && firstItemChanged) {
                listState.animateScrollToItem(0)
            }
        }
        currentItems = items
    }

    // The index of the centered card. derivedStateOf only notifies readers when that index
    // changes, not on every scroll frame.
    val centeredIndex = remember { derivedStateOf { findCenteredIndex(listState) } }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = sidePadding),
            horizontalArrangement = Arrangement.spacedBy(cardSpacing),
            flingBehavior = flingBehavior,
        ) {
            itemsIndexed(
                items = items,
                key = { _, item -> item.studyItem.session.id }
            ) { index, item ->
                val cardWidth = with(density) { cardWidthDp.toPx() / density.density }
                // cardWidth is the dp number itself as a float, because toPx multiplies by density
                // and the division undoes it, so 352dp gives 352f.
                ContinueStudyingView(
                    viewModel = item,
                    width = cardWidth,
                    onDelete = { deleteItem(item, index, items.size, onDelete) },
                    onShowDetails = onShowDetails,
                    onStudy = { studyItem(item, index, items.size, onStudy) },
                    modifier = Modifier.animateItem(
                        fadeInSpec = tween(200),
                        placementSpec = spring(dampingRatio = 1f, stiffness = 200f),
                        fadeOutSpec = tween(200)
                    )
                )
            }
        }

        // Page indicator below the carousel, highlighting the most centered card
        if (items.size > 1) {
            // Drawn only for two or more cards. Each dot reads centeredIndex, so the dots
            // recompose only when the centered card changes.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                items.forEachIndexed { i, _ ->
                    val targetColor = if (i == centeredIndex.value) {
                        // The centered card's dot uses the full primary colour and the rest use
                        // half alpha. With three cards and card 1 centered, dots 0 and 2 are
                        // dimmed.
                        AppTheme.colors.primary
                    } else {
                        AppTheme.colors.primary.copy(alpha = 0.5f)
                    }
                    // Moves between the two colours with a bouncy spring instead of switching at
                    // once.
                    val dotColor by animateColorAsState(
                        targetValue = targetColor,
                        animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
                        label = "page_indicator_color"
                    )
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(dotColor)
                            .padding(2.dp)
                    )
                }
            }
        }
    }
}

// Helper function to find the index of the most centered item
private fun findCenteredIndex(listState: LazyListState): Int {
    // Reading layoutInfo inside derivedStateOf makes the centered index follow the row as it
    // scrolls.
    val layoutInfo = listState.layoutInfo
    val visibleItems = layoutInfo.visibleItemsInfo
    // Before the first layout, or with nothing visible, falls back to card 0.
    if (visibleItems.isEmpty()) return 0
    val viewportCenter = layoutInfo.viewportSize.width / 2
    // Picks the visible card whose midpoint lies nearest the viewport's midpoint, in pixels. With
    // a 1000px viewport the center is 500. A card at offset 20 of size 400 is 280 away, and one at
    // offset 440 is 140 away, so the second wins. On a tie the earlier item is kept.
    return visibleItems
        .minByOrNull { abs(it.offset + it.size / 2 - viewportCenter) }
        ?.index ?: 0
}
