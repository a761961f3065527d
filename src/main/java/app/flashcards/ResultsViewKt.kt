/*
 * Draws the results screen shown after a flashcard practice run: a header with a summary, an
 * optional tips banner, a row of rating tiles with counts, the reviewed word list, a Finish button
 * and a one-time celebration animation. ResultsView builds a ReviewSession from the practiced
 * cards and reads its state as the selected rating (null means none). A tile tap writes that
 * state; SegmentView and WordList both recompose from it. The tile highlight and the list take the
 * same rating colour, so the chosen tile appears joined to the list below it. The colour, name and
 * count helpers map each of the four ratings in exhaustive when expressions, so adding a rating
 * means updating each of them.
 */
package app.flashcards

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.navigation.NavController
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieClipSpec
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import org.pridara.duchinese.models.AppPreferences
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.services.CardResult
import org.pridara.duchinese.services.PracticeMode
import org.pridara.duchinese.ui.views.dictionary.navigateToFlashcardDictionary
import app.compose.ButtonSize
import app.compose.MinimalTapButton
import app.content2.Analytics
import app.content2.Source
import app.study.PracticeViewModel
import app.study.ReviewSession
import app.dictionary.views.AppTheme
import app.theme.ThemeColors
import app.navigation.popBackStackIfPossible
import ui.navigation.rootNavControllerLocal

/**
 * Plays a full-size Lottie animation once, from progress 0 to 1 with a single iteration. The
 * saveable flag keeps it from playing again when the screen is rebuilt from saved state, such as
 * after a configuration change.
 */
@Composable
fun Celebration() {
    // Drives isPlaying; once it is false the composition is not played.
    var isCelebrationVisible by remember { mutableStateOf(true) }
    // Survives state restoration, unlike the flag above, so a restored screen can tell that the
    // animation has already been shown.
    var celebrated by rememberSaveable { mutableStateOf(false) }
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(2131886086))
    // restartOnPlay is false, so switching isPlaying back on would continue from the current
    // progress instead of starting over.
    val animationState = animateLottieCompositionAsState(
        composition = composition,
        isPlaying = isCelebrationVisible,
        restartOnPlay = false,
        clipSpec = LottieClipSpec.Progress(0f, 1f),
        iterations = 1,
    )

    // Keyed on Unit, so this runs once each time the composable enters composition. On the very
    // first entry celebrated is still false and the animation plays; on a restored entry it is
    // already true and playback is switched off before the flag is set again.
    LaunchedEffect(Unit) {
        // after a restored state the animation was already shown once
        if (celebrated) {
            isCelebrationVisible = false
        }
        celebrated = true
    }

    LottieAnimation(
        composition = composition,
        progress = { animationState.progress },
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.FillHeight,
    )
}

/**
 * Fills the selected segment's column with that rating's full colour, drawn behind the tiles. The
 * fill slides between segments and changes colour when the selection moves, jumps straight into
 * place when a selection first appears, and draws nothing when there is no selection.
 */
@Composable
fun AnimatedSelectionIndicator(
    selectedRating: FlashcardRating?,
    segments: List<FlashcardRating>,
    segmentWidth: Dp,
    spacing: Dp,
) {
    val shadeColors = segments.map { it.segmentColor(AppTheme.colors) }
    val selectedIndex = segments.indexOf(selectedRating)
    // Holds the index from the previous composition, because the DisposableEffect below writes it
    // only after each composition. While the selection goes from none (-1) to a segment, the check
    // that follows is still false and the position snaps; from one segment to another it is true
    // and the position animates.
    val previousIndex = remember { mutableIntStateOf(-1) }
    // avoid very initial animation when going from no selection to selection
    val animatedIndicatorCenter = selectedIndex >= 0 && previousIndex.intValue >= 0
    val selectedColor = if (selectedIndex >= 0) shadeColors[selectedIndex] else AppTheme.colors.background
    val indicatorColor by animateColorAsState(
        targetValue = selectedColor,
        animationSpec = tween(durationMillis = 100),
    )
    // Left edge of the selected segment, since segments sit one segment width plus one gap apart.
    // Example: width 70dp, spacing 16dp, index 2 gives (70 + 16) * 2 = 172dp.
    val indicatorXPosition by animateDpAsState(
        targetValue = if (selectedIndex >= 0) (segmentWidth + spacing) * selectedIndex else 0.dp,
        animationSpec = if (animatedIndicatorCenter) tween(durationMillis = 150) else snap(),
        label = "",
    )

    // Rekeyed whenever selectedIndex changes, so previousIndex always trails the current selection
    // by one composition.
    DisposableEffect(selectedIndex) {
        previousIndex.intValue = selectedIndex
        onDispose { }
    }

    Canvas(
        modifier = Modifier
            .fillMaxHeight()
            .background(Color.White)
    ) {
        // indexOf returns -1 when the rating is null or not in segments, for example NEW while it
        // is filtered out, so both checks keep the drawing off for those cases.
        if (selectedRating != null && selectedIndex >= 0) {
            val cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx())
            val path = Path()
            val rect = Rect(
                Offset(indicatorXPosition.toPx(), 0f),
                Size(segmentWidth.toPx(), size.height),
            )
            // Only the top corners are rounded. The bottom stays square so the fill can meet the
            // coloured word list directly below.
            path.addRoundRect(RoundRect(rect, topLeft = cornerRadius, topRight = cornerRadius))
            drawPath(path, color = indicatorColor)
        }
    }
}

/**
 * Draws a one-pixel-wide-style outline in the dimmed rating colour around the selected segment, on
 * top of the tiles. It uses the same position rule and the same snap-on-first-selection logic as
 * AnimatedSelectionIndicator, so the two stay aligned.
 */
@Composable
fun AnimatedSelectionIndicatorBorder(
    selectedRating: FlashcardRating?,
    segments: List<FlashcardRating>,
    segmentWidth: Dp,
    spacing: Dp,
) {
    // The dimmed colours are also used for the 1dp line at the top of WordList, so the outline and
    // that line match.
    val shadeColors = segments.map { it.dimmedSegmentColor(AppTheme.colors) }
    val selectedIndex = segments.indexOf(selectedRating)
    val previousIndex = remember { mutableIntStateOf(-1) }
    // avoid very initial animation when going from no selection to selection
    val animatedIndicatorCenter = selectedIndex >= 0 && previousIndex.intValue >= 0
    val selectedColor = if (selectedIndex >= 0) shadeColors[selectedIndex] else Color.Transparent
    // With no selection the target is Transparent, so the outline fades out instead of
    // disappearing at once; this uses the default animation spec, not the 100ms tween of the fill.
    val strokeColor by animateColorAsState(targetValue = selectedColor)
    val strokeXPosition by animateDpAsState(
        targetValue = if (selectedIndex >= 0) (segmentWidth + spacing) * selectedIndex else 0.dp,
        animationSpec = if (animatedIndicatorCenter) tween(durationMillis = 150) else snap(),
    )

    DisposableEffect(selectedIndex) {
        previousIndex.intValue = selectedIndex
        onDispose { }
    }

    Canvas(modifier = Modifier.fillMaxHeight()) {
        if (selectedRating != null && selectedIndex >= 0) {
            val strokeWidth = 1.dp.toPx()
            val cornerRadius = 10.dp.toPx()
            // The height is reduced by one stroke width, so the open bottom ends of the outline
            // stop that far above the canvas bottom.
            val rect = Rect(
                Offset(strokeXPosition.toPx(), 0f),
                Size(segmentWidth.toPx(), size.height - strokeWidth),
            )
            // open at the bottom: left side, rounded top corners, right side
            val path = Path()
            // The path starts at the bottom-left and never closes, so there is no bottom edge.
            // Each corner is a quadratic curve whose control point is the rectangle's own corner,
            // which gives an approximately round corner of cornerRadius.
            path.moveTo(rect.left, rect.bottom)
            path.lineTo(rect.left, rect.top + cornerRadius)
            path.quadraticBezierTo(rect.left, rect.top, rect.left + cornerRadius, rect.top)
            path.lineTo(rect.right - cornerRadius, rect.top)
            path.quadraticBezierTo(rect.right, rect.top, rect.right, rect.top + cornerRadius)
            path.lineTo(rect.right, rect.bottom)
            drawPath(path, color = strokeColor, style = Stroke(width = strokeWidth))
        }
    }
}

/**
 * Colours used for the outline and for the divider line above the word list.
 */
fun FlashcardRating.dimmedSegmentColor(colors: ThemeColors): Color = when (this) {
    FlashcardRating.NEW -> colors.newDimmed
    FlashcardRating.GOT_IT -> colors.gotItDimmed
    FlashcardRating.ALMOST -> colors.almostDimmed
    FlashcardRating.FORGOT -> colors.forgotDimmed
}

/**
 * Full colours used for the tiles, the selection fill and the word list background.
 */
fun FlashcardRating.segmentColor(colors: ThemeColors): Color = when (this) {
    FlashcardRating.NEW -> colors.new
    FlashcardRating.GOT_IT -> colors.gotIt
    FlashcardRating.ALMOST -> colors.almost
    FlashcardRating.FORGOT -> colors.forgot
}

/**
 * These strings are passed to Source.forWordTestResults for analytics, so renaming them changes what gets
 * logged.
 */
fun FlashcardRating.analyticsName(): String = when (this) {
    FlashcardRating.NEW -> "New"
    FlashcardRating.GOT_IT -> "GotIt"
    FlashcardRating.ALMOST -> "Almost"
    FlashcardRating.FORGOT -> "Forgot"
}

/**
 * Top-level results screen. Children of the Box are stacked in order: scrolling content first,
 * then the Finish bar pinned to the bottom, then the celebration animation on top of everything.
 */
@Composable
fun ResultsView(
    practicedCards: List<CardResult>,
    practiceMode: PracticeMode,
    flashcardsViewModel: PracticeViewModel,
    navController: NavController,
) {
    val context = LocalContext.current
    val rootNavController = rootNavControllerLocal.current

    // Remembered without keys, so the session is built from the first practicedCards and view
    // model. Later arguments are ignored while this screen stays in composition.
    val viewModel = remember { ReviewSession(practicedCards, flashcardsViewModel) }

    val scrollState = rememberScrollState()
    val selectedSegment by viewModel.state

    // The initial value comes from preferences, but later toggles here live only in memory. The
    // value is read from preferences again whenever this composable is recreated.
    val tipsVisible = remember { mutableStateOf(AppPreferences.isResultTipsShown(context)) }

    // Writing the session state recomposes both SegmentView and WordList, because both read
    // selectedSegment. Null means the full reviewed list is shown.
    val onSelectionChange: (FlashcardRating?) -> Unit = { viewModel.state.value = it }
    val onWordSelected: (CoreWord) -> Unit = { word ->
        navController.navigateToFlashcardDictionary(word)
    }
    val onSpeakWord: (String) -> Unit = { word ->
        flashcardsViewModel.speak(word)
        Analytics.logWordTestResults()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
    ) {
        body()

        Column(
            modifier = Modifier
                .verticalScroll(scrollState)
                .animateContentSize(tween(durationMillis = 200)),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            header(viewModel, tipsVisible)

            tipsBanner(tipsVisible, context)

            if (practiceMode == PracticeMode.NORMAL) {
                SegmentView(selectedSegment, viewModel.counts, practiceMode, onSelectionChange)
            }

            WordList(selectedSegment, viewModel, onSpeakWord, onWordSelected)
        }

        // The weighted Spacer fills the free height, so the Finish bar ends up at the bottom of
        // the screen, above the scrolling content.
        Column {
            Spacer(modifier = Modifier.weight(1f))

            // The empty click handler makes the gradient bar take taps, so they do not reach the
            // list rows that scroll beneath it. The gradient fades the rows out as they pass under
            // the bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .clickable { }
                    .background(Brush.verticalGradient(listOf(Color.Transparent, AppTheme.colors.background)))
            ) {
                MinimalTapButton(
                    modifier = Modifier
                        .padding(horizontal = AppTheme.dimens.horizontalPadding)
                        .padding(vertical = AppTheme.dimens.verticalPadding),
                    text = "Finish",
                    size = ButtonSize.Big,
                    onClick = {
                        rootNavController.popBackStackIfPossible()
                    },
                )
            }
        }

        // Placed last so it draws over all other content.
        Celebration()
    }
}

@Composable
private fun body() {
}

/**
 * Shown only while the tips banner is hidden; both slide in and out from the right edge because
 * the offset is the full width. A tap sets tipsVisible to true, which brings back the banner and
 * hides this button. Unlike Dismiss, this does not change the stored preference.
 */
@Composable
private fun smallTipsButton(tipsVisible: MutableState<Boolean>) {
    AnimatedVisibility(
        visible = !tipsVisible.value,
        enter = slideInHorizontally(animationSpec = tween(durationMillis = 100)) { it },
        exit = slideOutHorizontally(animationSpec = tween(durationMillis = 100)) { it },
    ) {
        Button(
            onClick = { tipsVisible.value = !tipsVisible.value },
            modifier = Modifier.padding(vertical = 16.dp),
            shape = RoundedCornerShape(AppTheme.dimens.cornerRadius),
            colors = ButtonDefaults.buttonColors(backgroundColor = AppTheme.colors.resultsTipBackgroundColor),
        ) {
            Text(text = "Tips")
        }
    }
}

/**
 * Title row with the Tips button at the far end, and the session's summary text below it. The
 * header reads tipsVisible through the button only.
 */
@Composable
private fun header(viewModel: ReviewSession, tipsVisible: MutableState<Boolean>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.dimens.horizontalPadding)
            .padding(vertical = 8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = "Nice!",
                color = AppTheme.colors.text,
                style = AppTheme.typography.info
            )

            smallTipsButton(tipsVisible)
        }

        Text(
            text = viewModel.summaryText,
            color = AppTheme.colors.text,
            style = AppTheme.typography.body
        )
    }
}

/**
 * Tips banner that slides in and out horizontally with the shared tipsVisible state.
 */
@Composable
private fun tipsBanner(visible: MutableState<Boolean>, context: Context) {
    AnimatedVisibility(
        visible = visible.value,
        enter = slideInHorizontally(animationSpec = tween(durationMillis = 100)) { it },
        exit = slideOutHorizontally(animationSpec = tween(durationMillis = 100)) { it },
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppTheme.dimens.horizontalPadding)
                .padding(bottom = AppTheme.dimens.verticalPadding),
            shape = RoundedCornerShape(AppTheme.dimens.cornerRadius),
            color = AppTheme.colors.resultsTipBackgroundColor,
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "You can always hide tips using\n“Results tips” in Settings.",
                    modifier = Modifier.weight(1f),
                    color = AppTheme.colors.text,
                    style = AppTheme.typography.info
                )

                // Dismiss saves the preference as well as hiding the banner, so the banner starts
                // hidden on later visits too. The Tips button still reopens it for the current
                // screen.
                TextButton(
                    onClick = {
                        AppPreferences.setResultTipsShown(context, false)
                        visible.value = false
                    }
                ) {
                    Text(text = "Dismiss", color = AppTheme.colors.text)
                }
            }
        }
    }
}

/**
 * Row of equal-width rating tiles with an image, title and word count. A tap selects a tile, and a
 * tap on the selected tile clears the selection. The highlight fill and outline are layered behind
 * and in front of the row by a custom Layout.
 */
@Composable
fun SegmentView(
    selected: FlashcardRating?,
    wordCounts: WordCounts,
    practiceMode: PracticeMode,
    onSelectionChange: (FlashcardRating?) -> Unit,
) {
    // No remember key and no State is read inside, so the list is fixed when this composable first
    // enters composition. FORGOTTEN_CRAM leaves three segments because NEW is dropped; every other
    // mode shows all four.
    val segments by remember {
        derivedStateOf {
            if (practiceMode == PracticeMode.FORGOTTEN_CRAM) {
                FlashcardRating.entries.filter { it != FlashcardRating.NEW }
            } else {
                FlashcardRating.entries
            }
        }
    }
    val spacing = 16.dp
    // segments share the screen width minus the gaps and the horizontal padding
    val density = LocalDensity.current
    // Segment width is computed from the full display width, not the measured width. Example:
    // 1080px at density 3 with a 16dp (48px) padding gives (1080 - 3 * 48 - 2 * 48) / 4 = 210px =
    // 70dp for four segments. The overlays use this width, while the tiles get theirs from
    // weight(1f).
    val segmentWidth = with(density) {
        ((LocalContext.current.resources.displayMetrics.widthPixels
                - (segments.size - 1) * spacing.toPx()
                - AppTheme.dimens.horizontalPadding.toPx() * 2) / segments.size).toDp()
    }

    // Children are indexed in order in the measure block: 0 is the fill, 1 is the tile row, 2 is
    // the outline. Reordering them here breaks the measurement below.
    Layout(
        content = {
            AnimatedSelectionIndicator(selected, segments, segmentWidth, spacing)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing),
            ) {
                segments.forEach { rating ->
                    val interactionSource = remember { SimpleInteractionSource() }

                    // The 32dp bottom padding comes before clip and background, so each tile
                    // leaves an uncoloured strip below it. The selection fill behind the row shows
                    // through there and joins the chosen tile to the word list.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(bottom = 32.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(rating.segmentColor(AppTheme.colors))
                            .clickable(interactionSource = interactionSource, indication = null) {
                                // Tapping the selected rating again clears the selection, which
                                // goes back to the full reviewed list. Any other rating replaces
                                // the selection.
                                if (selected == rating) {
                                    onSelectionChange(null)
                                } else {
                                    onSelectionChange(rating)
                                }
                            },
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Image(
                            painter = painterResource(rating.imageId),
                            contentDescription = "",
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .size(50.dp),
                        )

                        Text(
                            text = rating.title,
                            color = AppTheme.colors.text,
                            fontSize = 14.sp,
                        )

                        Text(
                            text = wordCount(wordCounts, rating).toString(),
                            modifier = Modifier.padding(bottom = 16.dp),
                            color = AppTheme.colors.text,
                            fontSize = 48.sp,
                        )
                    }
                }
            }

            AnimatedSelectionIndicatorBorder(selected, segments, segmentWidth, spacing)
        },
        modifier = Modifier
            .padding(horizontal = AppTheme.dimens.horizontalPadding)
            .graphicsLayer { shadowElevation = 2.dp.toPx() }
            .zIndex(2f)
            .background(Color.Transparent),
    ) { measurables, constraints ->
        // the segment row decides the size; indicator and border are stretched to it
        val row = measurables[1].measure(constraints)
        // The row decides the size, and the overlays are forced to exactly its height so their
        // full-height drawings cover the same area.
        val overlayConstraints = constraints.copy(minHeight = row.height, maxHeight = row.height)
        val indicator = measurables[0].measure(overlayConstraints)
        val border = measurables[2].measure(overlayConstraints)
        // Placement order sets drawing order: the fill is drawn below the tiles and the outline
        // above them.
        layout(row.width, row.height) {
            indicator.place(0, 0)
            row.place(0, 0)
            border.place(0, 0)
        }
    }
}

/**
 * Picks the count field matching each rating, for display on the tile.
 */
private fun wordCount(wordCounts: WordCounts, rating: FlashcardRating): Int = when (rating) {
    FlashcardRating.NEW -> wordCounts.new
    FlashcardRating.GOT_IT -> wordCounts.gotIt
    FlashcardRating.ALMOST -> wordCounts.almost
    FlashcardRating.FORGOT -> wordCounts.forgot
}

/**
 * Word list for the selected rating, or for all reviewed cards when nothing is selected. Its
 * background animates to the rating's colour, which continues the selected tile's fill.
 */
@Composable
fun WordList(
    selected: FlashcardRating?,
    viewModel: ReviewSession,
    onSpeakWord: (String) -> Unit,
    onWordSelected: (CoreWord) -> Unit,
) {
    // Only NEW gets its own title; every other choice, including none, is labelled as reviewed.
    val sectionTitle = if (selected == FlashcardRating.NEW) "New words" else "Words reviewed"
    val dataSet: List<ReviewSession.ListItem> = when (selected) {
        null -> viewModel.reviewedCards
        FlashcardRating.NEW -> viewModel.newCards
        FlashcardRating.GOT_IT -> viewModel.gotItCards
        FlashcardRating.ALMOST -> viewModel.almostCards
        FlashcardRating.FORGOT -> viewModel.forgotCards
    }
    // With no selection the list fades back to the screen background.
    val listColor by animateColorAsState(
        targetValue = selected?.segmentColor(AppTheme.colors) ?: AppTheme.colors.background,
        label = "",
    )
    // The extra 50dp at the bottom keeps space below the last row, where the Finish bar overlays
    // the bottom of the screen.
    Column(
        modifier = Modifier
            .padding(bottom = AppTheme.dimens.verticalPadding + 50.dp)
            .background(listColor)
            .fillMaxWidth()
            .animateContentSize(tween(durationMillis = 100))
    ) {
        // A 1dp strip in the dimmed rating colour, matching the selection outline above it.
        Box(
            modifier = Modifier
                .background(selected?.dimmedSegmentColor(AppTheme.colors) ?: AppTheme.colors.background)
                .fillMaxWidth()
                .height(1.dp)
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = AppTheme.dimens.verticalPadding)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppTheme.dimens.horizontalPadding),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = sectionTitle,
                    color = AppTheme.colors.text,
                    style = AppTheme.typography.body
                )
                Text(
                    text = "Due in",
                    color = AppTheme.colors.text,
                    style = AppTheme.typography.body,
                )
            }

            Divider(
                modifier = Modifier
                    .padding(horizontal = AppTheme.dimens.horizontalPadding)
                    .padding(vertical = 4.dp)
                    .alpha(0.3f),
                color = Color.LightGray,
                thickness = 1.dp,
            )

            Spacer(modifier = Modifier.height(16.dp))

            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                // Each row gets the session's enabled flag as its speech switch, so all speaker
                // icons show or hide together.
                dataSet.forEach { item ->
                    WordRow(item, selected, viewModel.enabled, onSpeakWord, onWordSelected)
                }
            }
        }
    }
}

/**
 * A single word row with an optional speaker icon, the word text and its transliteration on the
 * left, and the due text on the right. A tap on the row opens the dictionary entry.
 */
@Composable
fun WordRow(
    item: ReviewSession.ListItem,
    selected: FlashcardRating?,
    isSpeechAvailable: Boolean,
    speakWord: (String) -> Unit,
    onWordSelected: (CoreWord) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .padding(horizontal = AppTheme.dimens.horizontalPadding)
            .clickable {
                onWordSelected(item.word)
                // Logs the rating's analytics name, or "All" when no rating is selected, as the
                // source of the details view.
                Analytics.logWordDetailsOpened(Source.forWordTestResults(selected?.analyticsName() ?: "All"))
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has its own clickable, which takes taps on the icon, so those speak the word
        // instead of opening the dictionary.
        AnimatedVisibility(visible = isSpeechAvailable) {
            Image(
                painter = painterResource(2131231334),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .padding(vertical = 8.dp)
                    .size(24.dp)
                    .clickable { speakWord(item.text) },
            )
        }

        Text(
            text = item.text,
            modifier = Modifier.padding(end = 8.dp),
            color = AppTheme.colors.text,
            style = AppTheme.typography.pinyin.copy(fontWeight = FontWeight.Medium),
        )

        Text(
            text = item.transliteration,
            modifier = Modifier.padding(end = 8.dp),
            color = AppTheme.colors.text,
            style = AppTheme.typography.text.copy(fontWeight = FontWeight.Normal),
        )

        Spacer(modifier = Modifier.weight(1f))

        Text(
            text = item.dueDays,
            color = AppTheme.colors.text,
            style = AppTheme.typography.body,
        )
    }
}
