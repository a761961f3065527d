/*
 * Builds the Compose screen for a tab of saved vocabulary. When the view model reports no new
 * words, it shows an onboarding layout with sample buttons and a button that calls
 * switchToDiscover. Otherwise it shows a scrolling column of a title, three tappable count badges
 * beside a pie chart, a saved-list panel, a daily goal card, a forgotten-words card and, in alpha
 * builds, a help card. Data flows one way, from WordsTabViewModel into the composables, and user
 * actions leave as WordListActivity intents, flashcard navigation with a PracticeMode and a count,
 * or saveDailyGoal from the goal dialog. Two pieces of UI state are shared: showGoalEditor, which
 * the goal header sets and EditGoalDialog receives, and the selected pie index, which is handed to
 * PieChart as a MutableState and drives the badge scale animations.
 */
package app.ui.theme

import android.content.Context
import android.content.Intent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.pridara.duchinese.R
import org.pridara.duchinese.services.PracticeMode
import org.pridara.duchinese.ui.fragments.wordList.WordListFragment.ListFilter
import org.pridara.duchinese.ui.views.guide.GuideArticleActivity
import org.pridara.duchinese.ui.views.words.list.WordListActivity
import app.navigation.navigateToFlashcards
import ui.navigation.rootNavControllerLocal
import app.compose.BorderedCard
import app.compose.ButtonSize
import app.compose.CardRow
import app.compose.EditGoalDialog
import app.compose.LabelText
import app.compose.ProgressBarView
import app.compose.greenBorderedButton
import app.compose.panelButton
import app.compose.pressEffect
import app.compose.primaryButton
import app.study.WordsTabViewModel
import app.content2.Analytics
import app.dictionary.views.AppTheme
import app.modifiers.InsetEdge
import app.modifiers.insetsPadding
import app.resources.ReleaseFlags
import app.ui.piechart.PieChart

/**
 * Wraps a Box whose drawing runs drawContent first and the slash second, so the slash is painted
 * over any content; with no content, the modifier's size alone decides the slash, and strokeWidth
 * is in pixels, not dp.
 */
@Composable
fun SlashShape(
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    strokeWidth: Float = 2f
) {
    Box(
        modifier = modifier.drawWithContent {
            drawContent()
            drawSlash(color, strokeWidth)
        }
    )
}

// Draw a diagonal slash
private fun DrawScope.drawSlash(color: Color, strokeWidth: Float) {
    // Runs from the top-right corner to the bottom-left, leaning like "/"; in a 10 by 40 px area
    // it goes from (10, 0) to (0, 40), and the round cap extends each end by half the stroke
    // width.
    drawLine(
        color = color,
        start = Offset(size.width, 0f),
        end = Offset(0f, size.height),
        strokeWidth = strokeWidth,
        cap = StrokeCap.Round
    )
}


@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun WordsTabView(
    viewModel: WordsTabViewModel,
    switchToDiscover: () -> Unit,
    updateBadge: () -> Unit
) {
    // The remember has no key, so the first viewModel is kept and a different instance passed on a
    // later recomposition is not picked up.
    val model by remember { mutableStateOf(viewModel) }
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    
    // Goal editor state
    val showGoalEditor = remember { mutableStateOf(false) }

    
    // State for goal editor dialog
    if (showGoalEditor.value) {
        // Receives the MutableState itself rather than its value; WordsForTodayHeader only ever
        // sets it to true, and nothing else in this file sets it back to false.
        EditGoalDialog(
            show = showGoalEditor,
            goal = model.goal,
            onGoalChanged = { newGoal ->
                model.saveDailyGoal(newGoal)
            }
        )
    }
    
    // Observe notifications
    LaunchedEffect(model.isNotificationsSeen) {
        // The flag flips on every sync or user event, so the badge updates on first composition
        // and again after each of them.
        updateBadge()
    }
    
    // The empty branch replaces the whole column, so the chart, goal and forgotten-words cards are
    // not composed at all in that state.
    if (model.hasNoNewWords()) {
        // Empty state - no saved words
        WordsTabViewEmpty(switchToDiscover)
    } else {
        // Modifier order matters: background comes before the inset padding so it also fills the
        // top inset area, the inset padding comes before verticalScroll so scrolling starts below
        // it, and the content padding comes after verticalScroll so it scrolls with the content.
        Column(
            modifier = Modifier
                .semantics { testTagsAsResourceId = true }
                .testTag("words:scroll")
                .fillMaxSize()
                .background(AppTheme.colors.background)
                .insetsPadding(InsetEdge.TOP)
                .verticalScroll(scrollState)
                .padding(
                    PaddingValues(
                        horizontal = AppTheme.dimens.horizontalPadding,
                        vertical = AppTheme.dimens.verticalPadding
                    )
                ),
            verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.verticalPadding)

        ) {

            // Header
            Header()
            
            // Flashcards progress section
            ChartSegment(
                strongCount = model.reviewCount,
                weakCount = model.totalWords,
                notStudiedCount = model.learnedCount,
                chartData = model.progressValues
            )

            // Shows the view model's goal label on a panel that opens the list of every saved
            // word.
            panelButton(model.goalLabel, "All saved Words") {
                openSavedWordList(context)
            }

            // The edit button in this header is the only control in this file that opens
            // EditGoalDialog, by setting showGoalEditor to true.
            WordsForTodayHeader(showGoalEditor)

            // Goal card (for launching flashcards)
            GoalCard(model)
            
            // Forgotten words card
            ForgottenWordsCard(model)
            
            // The help card is composed only when ReleaseFlags.isAlpha() is true.
            if (ReleaseFlags.isAlpha()) {
                // SRS help card
                SRSCard(context)
            }
        }
    }
}

/**
 * Passes ListFilter.ALL_SAVED as an intent extra and then logs the filter's label, not its enum
 * name, to Analytics.
 */
private fun openSavedWordList(context: Context) {
    val listType = ListFilter.ALL_SAVED
    val intent = Intent(context, WordListActivity::class.java)
    intent.putExtra("org.pridara.duchinese.EXTRA_LIST_TYPE", listType)
    context.startActivity(intent)
    Analytics.logWordListOpened(listType.label)
}

/**
 * Shows the forgotten count with its caption and description; the 34 dp spacer stays even when the
 * review button below is hidden.
 */
@Composable
private fun ForgottenWordsCard(viewModel: WordsTabViewModel) {
    BorderedCard(AppTheme.colors.cardBorder, AppTheme.colors.cardBackground) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = viewModel.forgottenCountText,
                color = AppTheme.colors.textPrimary,
                style = AppTheme.typography.headline
            )

            Text(
                text = "Forgotten words",
                color = AppTheme.colors.textPrimary,
                style = AppTheme.typography.body
            )
        }
        
        Spacer(modifier = Modifier.height(8.dp))
        
        Text(
            text = viewModel.forgottenDescription,
            color = AppTheme.colors.textPrimary,
            style = AppTheme.typography.callout
        )
        
        Spacer(modifier = Modifier.height(34.dp))
        
        // The review button appears only when hasForgottenWords is true, and it sends failedCount,
        // not the displayed count text, as the flashcard count for FORGOTTEN_CRAM.
        if (viewModel.hasForgottenWords) {
            val navController = rootNavControllerLocal.current
            CardRow {
                primaryButton(
                    text = "Review forgotten words",
                    size = ButtonSize.Big,
                    onClick = {
                        navController.navigateToFlashcards(
                            PracticeMode.FORGOTTEN_CRAM,
                            viewModel.failedCount
                        )
                    }
                )
            }
        }
    }
}

@Composable
private fun GoalCard( viewModel: WordsTabViewModel) {
    var animateScale by remember { mutableStateOf(true) }
    
    LaunchedEffect(Unit) {
        animateScale = true
    }
    

    BorderedCard(AppTheme.colors.cardBorder, AppTheme.colors.cardBackground) {

        CardRow {
            // Both values arrive as strings, with the goal converted from the view model's value
            // by toString.
            textFlashcardsProgress(
                studied = viewModel.learnedText,
                goal = viewModel.goal.toString()
            )
        }
        Spacer(modifier = Modifier.height(24.dp))

        // Last shown progress, kept across configuration changes so the bar animates from it
        var progress by rememberSaveable { mutableStateOf(viewModel.progressFraction) }
        val targetProgress = viewModel.progressFraction
        // Keyed on the target, so each time a new fraction is composed, the saved value catches up
        // to it after that frame.
        LaunchedEffect(targetProgress) {
            progress = targetProgress
        }
        // Suppose the saved progress is 0.4 and the fraction becomes 0.6: this frame passes
        // startValue 0.4 with progress 0.6, then the effect writes 0.6, so later frames and
        // restored configurations pass startValue 0.6.
        ProgressBarView(
            progress = targetProgress,
            animate = true,
            startValue = progress
        )
        Spacer(modifier = Modifier.height(16.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // The icon and the message both come from goalStatus, so they always describe the same
            // status.
            Image(
                painter = painterResource(id = viewModel.goalStatus.getIconRes()),
                contentDescription = "",
                modifier = Modifier.size(20.dp)
            )
            Text(
                text = viewModel.goalStatus.getMessage(),
                color = AppTheme.colors.textPrimary,
                style = AppTheme.typography.body
            )
        }


        // A null ready message drops both its spacer and its text, so no empty gap is left.
        val readyMessage = viewModel.readyMessage
        if (readyMessage != null) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = readyMessage,
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.body
            )
        }

        Spacer(modifier = Modifier.height(34.dp))
        
        val navController = rootNavControllerLocal.current
        // Action button (if words are due)
        if (viewModel.hasDueWords()) {
            // When isGoalAchievedWithDue is true and remainingToday is 5, the label reads "Study 5
            // more"; unlike the click lambda, this label is rebuilt on every composition.
            val buttonText = if (viewModel.isGoalAchievedWithDue) {
                "Study ${viewModel.remainingToday} more"
            } else {
                "Study"
            }
            // The lambda is built once, with no keys. remainingToday is read when tapped, so
            // the count is current, but navController and viewModel are the ones from the first
            // composition.
            val startStudy = remember {
                {
                    navController.navigateToFlashcards(
                        PracticeMode.NORMAL,
                        viewModel.remainingToday
                    )
                }
            }
            CardRow {
                primaryButton(
                    text = buttonText,
                    size = ButtonSize.Big,
                    onClick = startStudy
                )
            }
        }

    }
}

/**
 * The row holds a single child, so SpaceBetween places the title at the start.
 */
@Composable
private fun Header() {
    Row (modifier = Modifier
        .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween) {

        Text(
            text = "My Words",
            style = AppTheme.typography.title,
            color = AppTheme.colors.textPrimary
        )
    }
}

/**
 * The whole inner row is clickable and starts the guide article built by
 * GuideArticleActivity.createIntentForSlug.
 */
@Composable
private fun SRSCard(context: Context) {
    BorderedCard(
        AppTheme.colors.strongColor,
        AppTheme.colors.strongColor.copy(alpha = 0.1f)
    ) {
        Row(
            modifier = Modifier
                .clickable {
                    context.startActivity(GuideArticleActivity.createIntentForSlug(context,
                        "flashcard-system"))
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weights 0.8 and 0.3 split the row's width 8 to 3, giving the text column about
            // 73% and the arrow image about 27%.
            Column(modifier = Modifier.weight(0.8f)) {
                Text(
                    text = "How do flashcards work?",
                    color = AppTheme.colors.textPrimary,
                    style = AppTheme.typography.body.copy(fontWeight = FontWeight.Bold)
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Learn how our Spaced Repetition System (SRS) helps you learn words efficiently",
                    color = AppTheme.colors.textPrimary,
                    style = AppTheme.typography.body
                )
            }
            Image(
                painter = painterResource(id = R.drawable.ic_arrow_forward),
                contentDescription = "",
                modifier = Modifier
                    .weight(0.3f)
                    .padding(8.dp),
                contentScale = ContentScale.FillWidth
            )
        }
    }
}

/**
 * The text's weight of 1f takes all leftover width, which pushes the edit button to the end of the
 * row.
 */
@Composable
private fun WordsForTodayHeader(showGoalEditor: MutableState<Boolean>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {

        Text(
            text = "Goal for today",
            color = AppTheme.colors.textPrimary,
            style = AppTheme.typography.body,
            modifier = Modifier.weight(1f)
        )

        // Tapping only sets the shared flag; the dialog itself is composed in WordsTabView.
        greenBorderedButton(
            onClick = { showGoalEditor.value = true },
            text = "Edit goal",
            size = ButtonSize.Small,
            modifier = Modifier.padding(start = 8.dp),
            iconRes = R.drawable.ic_edit
        )
    }
}

/**
 * Both columns have a fixed width of 90 dp, so with the slash and its padding the row is 90 + 8 +
 * 10 + 8 + 90 = 206 dp wide.
 */
@Composable
internal fun textFlashcardsProgress(
    studied: String,
    goal: String
) {
    // IntrinsicSize.Min makes the row as tall as its tallest column, so the slash's fillMaxHeight
    // matches the text instead of taking the whole available height.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Min)
    ) {
        // Studied section
        Column(
            modifier = Modifier.width(90.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = studied,
                color = AppTheme.colors.textPrimary,
                style = AppTheme.typography.subheadline
            )
            LabelText(
                text = "studied",
                style = AppTheme.typography.caption,
                color = AppTheme.colors.textPrimary
            )
        }

        SlashShape(
            modifier = Modifier
                .padding(horizontal = 8.dp)
                .width(10.dp)
                .fillMaxHeight(),
            color = AppTheme.colors.textPrimary
        )

        // Goal section
        Column(
            modifier = Modifier.width(90.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = goal,
                color = AppTheme.colors.textPrimary,
                style = AppTheme.typography.subheadline
            )
            LabelText(
                text = "goal",
                style = AppTheme.typography.caption,
                color = AppTheme.colors.textPrimary
            )
        }
    }
    
}

/**
 * Lays out three count badges on the left and PieChart on the right, and enlarges the badge whose
 * index matches the selected slice.
 */
@Composable
fun ChartSegment(
    strongCount: Int,
    weakCount: Int,
    notStudiedCount: Int,
    chartData: List<Double>
) {
    val context = LocalContext.current
    // Null means no slice is selected; the state is passed to PieChart as a MutableState rather
    // than as a plain value.
    val selectedIndex = remember { mutableStateOf<Int?>(null) }

    // Indexes 0, 1 and 2 map to the strong, weak and not-studied badges in the order below; null
    // or any other value leaves every badge at scale 1.
    val scale1 by animateFloatAsState(
        targetValue = if (selectedIndex.value == 0) 1.1f else 1f,
        label = ""
    )
    val scale2 by animateFloatAsState(
        targetValue = if (selectedIndex.value == 1) 1.1f else 1f,
        label = ""
    )
    val scale3 by animateFloatAsState(
        targetValue = if (selectedIndex.value == 2) 1.1f else 1f,
        label = ""
    )

    // Opens the word list of the tapped type, unless it is empty
    val onTap: (ListFilter, Int) -> Unit = remember {
        { type, count ->
            if (count > 0) {
                // Reached only for a positive count, so a badge showing 0 does nothing when
                // tapped.
                openWordList(context, type)
            }
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {

            BadgeButton(
                count = strongCount,
                type = ListFilter.STRONG,
                color = AppTheme.colors.strongColor,
                modifier = Modifier
                    .scale(scale1),
                onTap = onTap
            )

            BadgeButton(
                count = weakCount,
                type = ListFilter.WEAK,
                color = AppTheme.colors.weakColor,
                modifier = Modifier
                    .scale(scale2),
                onTap = onTap
            )

            BadgeButton(
                count = notStudiedCount,
                type = ListFilter.NOT_STUDIED,
                color = AppTheme.colors.notStudiedColor,
                modifier = Modifier
                    .scale(scale3),
                onTap = onTap
            )
        }

        // Right side - Pie Chart
        PieChart(chartData, selectedIndex)
    }
}

/**
 * Shows a colored strip, the count and the filter's title, and reports taps as onTap(type, count).
 */
@Composable
fun BadgeButton(
    count: Int,
    type: ListFilter,
    color: Color,
    modifier: Modifier,
    onTap: (ListFilter,Int) -> Unit

) {
    var pressed by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .pointerInput(count) {
                // pressed stays true while the finger is down, and tryAwaitRelease returns false
                // when the gesture is cancelled, so only a real release calls onTap.
                detectTapGestures(
                    onPress = {
                        pressed = true
                        val released = tryAwaitRelease()
                        pressed = false
                        if (released) {
                            onTap(type, count)
                        }
                    }
                )
            }
            .pressEffect(!pressed, true)
    ) {
        // The caller's modifier, here a scale, goes on the inner Row; scale does not change
        // layout, so the touch area stays the unscaled Box.
        Row(
            modifier = Modifier
                .then(modifier)
                .clip(RoundedCornerShape(AppTheme.dimens.cornerRadius))
                .background(AppTheme.colors.cardBackground)
                .padding(0.dp)
                .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Colored strip marking the word type
            Box(
                modifier = Modifier
                    .background(color)
                    .width(10.dp)
                    .fillMaxHeight()
            )

            // IntrinsicSize.Min on the parent row lets the 10 dp strip before this row fill the
            // row's full height.
            Row(
                modifier = Modifier.padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = count.toString(),
                    color = AppTheme.colors.textPrimary,
                    style = AppTheme.typography.headline
                )
                Text(
                    text = type.title,
                    color = AppTheme.colors.textSecondary,
                    style = AppTheme.typography.footnote

                )
            }
        }
    }
}

/**
 * Any other filter, ALL_SAVED for example, yields an empty string, so a badge of that type would
 * show no title.
 */
val ListFilter.title: String
    get() = when (this) {
        ListFilter.STRONG -> "Strong"
        ListFilter.WEAK -> "Weak"
        ListFilter.NOT_STUDIED -> "Not studied"
        else -> ""
    }

@Composable
fun CardButtons(successEnabled: Boolean, failureEnabled: Boolean) {
    // Stacks the children vertically, all as wide as the widest one
    Layout(
        content = {
            ReadingScreenButton(successEnabled, false)
            Spacer(modifier = Modifier.height(6.dp))
            ReadingScreenButton(!successEnabled, failureEnabled)
        }
    ) { measurables, constraints ->
        val width = measurables
            .maxOf { it.maxIntrinsicWidth(constraints.maxHeight) }
            .coerceIn(constraints.minWidth, constraints.maxWidth)
        // Each child is measured at exactly the shared width so that all of them match, and
        // minHeight is reset to 0 so the spacer keeps its own 6 dp height.
        val placeables = measurables.map {
            it.measure(constraints.copy(minWidth = width, maxWidth = width, minHeight = 0))
        }
        // With buttons of 40 px and a 6 px spacer the height is 40 + 6 + 40 = 86 px, clamped to
        // the incoming constraints.
        val height = placeables.sumOf { it.height }
            .coerceIn(constraints.minHeight, constraints.maxHeight)
        layout(width, height) {
            var y = 0
            // Children are stacked from the top in content order, each placed directly below the
            // previous one.
            placeables.forEach {
                it.placeRelative(0, y)
                y += it.height
            }
        }
    }
}

/**
 * success picks the icon and the label, Dictionary or Save, while isSelected picks the background,
 * the icon tint and the text color.
 */
@Composable
fun ReadingScreenButton(
    success: Boolean,
    isSelected: Boolean
) {

    val buttonColor = AppTheme.colors.selectedButtonBackground
    val textColor = AppTheme.colors.selectedButtonTint

    val secondaryButtonColor = AppTheme.colors.buttonBackground
    val secondaryTextColor = AppTheme.colors.buttonTint

    val backgroundColor = remember {
        derivedStateOf {
            if (isSelected) buttonColor else secondaryButtonColor
        }
    }
    val iconTint = remember {
            derivedStateOf {
                if (isSelected) textColor else secondaryTextColor
            }
    }
    val iconRes = remember {
        derivedStateOf {
            when (success) {
                true -> R.drawable.ic_flash_card
                false -> R.drawable.ic_flash_card_outline
            }
        }
    }

    // The background is painted before the border, both with the theme's corner radius, and the 10
    // dp padding comes after them, so the icon and text sit inside the border.
    Row(
        modifier = Modifier
            .background(
                color = backgroundColor.value,
                shape = RoundedCornerShape(AppTheme.dimens.cornerRadius)
            )
            .border(
                1.dp,
                AppTheme.colors.buttonBorder,
                RoundedCornerShape(AppTheme.dimens.cornerRadius)
            )
            .padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(id = iconRes.value),
            contentDescription = "",
            modifier = Modifier.width(20.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(iconTint.value)
        )

        Text(
            text = when(success) {
                true -> "Dictionary"
                false -> "Save"
            },
            modifier = Modifier.padding(start = 8.dp),
            style = AppTheme.typography.callout,
            color = when (isSelected) {
                // A selected Save button uses white text; every other combination uses
                // textPrimary.
                true -> if (!success) Color.White else AppTheme.colors.textPrimary
                false -> AppTheme.colors.textPrimary
            },
            textAlign = TextAlign.Center
        )

    }

}

/**
 * Passes the chosen filter under the same extra key as openSavedWordList, but logs the enum's name
 * rather than its label.
 */
private fun openWordList(context: Context, type: ListFilter) {
    val intent = Intent(context, WordListActivity::class.java)
    intent.putExtra("org.pridara.duchinese.EXTRA_LIST_TYPE", type)
    context.startActivity(intent)
    Analytics.logWordListOpened(type.name)
}

/**
 * Shows sample button cards and a Start Reading button that calls switchToDiscover.
 */
@Composable
fun WordsTabViewEmpty(switchToDiscover: () -> Unit) {
    Column(
        modifier = Modifier
            .background(AppTheme.colors.background)
            .insetsPadding(InsetEdge.TOP)
            .verticalScroll(rememberScrollState())
            .padding(
                horizontal = AppTheme.dimens.horizontalPadding,
                vertical = AppTheme.dimens.verticalPadding
            )
    ) {

        Text(
            text = "Review vocabulary with flashcards",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 16.dp),
            color = AppTheme.colors.textPrimary, style = AppTheme.typography.title,
            textAlign = TextAlign.Center
        )


        Text(
            text = "When reading, save unfamiliar words to review later",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            color = AppTheme.colors.textPrimary,
            style = AppTheme.typography.body,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(AppTheme.dimens.verticalPadding))

        BorderedCard(AppTheme.colors.highlightBorder, AppTheme.colors.highlightBackground) {
            // Both flags are true here, so the card shows an unselected Dictionary button above a
            // selected Save button with white text.
            CardButtons(successEnabled = true, failureEnabled = true)
        }

        Spacer(modifier = Modifier.height(24.dp))

        BorderedCard(AppTheme.colors.highlightBorder, AppTheme.colors.highlightBackground) {
            // With failureEnabled false, both buttons in this card are unselected.
            CardButtons(successEnabled = true, failureEnabled = false)
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Calls switchToDiscover directly as the click handler; this composable launches no
        // intents of its own.
        primaryButton(
            text = "Start Reading",
            size = ButtonSize.Big,
            onClick = switchToDiscover
        )
    }
}
