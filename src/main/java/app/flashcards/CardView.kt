/*
 * Draws one swipeable study card in Compose, together with the headword, word section, sentence
 * section and button row it is built from. CardView holds the per-card state: whether pinyin is
 * shown and whether the meaning is revealed. It handles both the tap cycle and the horizontal
 * drag, and passes that state down as plain parameters to Word, WordContent and SentenceSection,
 * which only render it. Drag progress is written to a local copy and to the caller's dragState. A
 * release past the threshold animates the card away before onSwipeOut reports the direction. The
 * dictionary, pinyin and reveal buttons all go through DisplayButton, which picks the icon and
 * builds the AppButton.
 */
package app.flashcards

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import components.AppButton
import app.compose.AutoSizedText
import app.compose.ButtonSize
import app.compose.HintLevel
import app.compose.SegmentGranularity
import app.compose.TransliteratedTextContainer
import components.scaledSp
import features.isNewWordLayoutEnabled
import app.ui.theme.primaryFontFamily
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch
import org.pridara.duchinese.R
import org.pridara.duchinese.models.CoreWord
import app.study.CardViewModel
import app.dictionary.views.AppTheme

/**
 * Passes enabled = false, so DisplayButton always uses ic_dictionary and never an alternative
 * icon. A tap is still forwarded to onDictionaryTap.
 */
@Composable
fun DictButton(modifier: Modifier, onDictionaryTap: () -> Unit) {
    DisplayButton(
        modifier = modifier,
        title = "Dictionary",
        enabled = false,
        iconResId = R.drawable.ic_dictionary,
        color = AppTheme.colors.cardBackground,
        textColor = AppTheme.colors.cardText,
        border = AppTheme.colors.cardBorder,
        action = onDictionaryTap
    )
}

/**
 * Shared body for the card buttons: an icon tinted with the border colour, placed beside an
 * auto-sized SemiBold label inside a Card-sized AppButton. enabled is used only to choose the icon
 * and is not passed on to AppButton, which also always gets selected = false.
 */
@Composable
fun DisplayButton(
    modifier: Modifier,
    title: String,
    enabled: Boolean,
    iconResId: Int,
    iconId: Int? = null,
    color: Color,
    textColor: Color,
    border: Color,
    action: () -> Unit
) {
    // The alternative icon is only shown while the button is enabled
    val icon = if (enabled && iconId != null) iconId else iconResId
    // The 4 dp horizontal padding is chained after the caller's modifier, so a weight set by the
    // caller still applies and the padding falls inside that weighted slot.
    AppButton(
        modifier = modifier.then(Modifier.padding(horizontal = 4.dp)),
        size = ButtonSize.Card,
        color = color,
        border = border,
        selected = false,
        content = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    colorFilter = ColorFilter.tint(border)
                )
                AutoSizedText(
                    text = title,
                    style = TextStyle(
                        fontSize = scaledSp(14),
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = primaryFontFamily
                    ),
                    color = textColor
                )
            }
        },
        action = action
    )
}

/**
 * Full-width strip showing the header text on the new-word colours. CardView places it at the top
 * of new cards only.
 */
@Composable
fun NewWordBadge(header: String) {
    Text(
        text = header,
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.newWordBackground)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        color = AppTheme.colors.newWordText
    )
}

/**
 * Shows ic_pinyin_on while enabled, which CardView ties to pinyin being visible, and ic_pinyin
 * otherwise.
 */
@Composable
fun PinyinButton(modifier: Modifier, enabled: Boolean, onTap: () -> Unit) {
    DisplayButton(
        modifier = modifier,
        title = stringResource(id = R.string.pinyin),
        enabled = enabled,
        iconResId = R.drawable.ic_pinyin,
        iconId = R.drawable.ic_pinyin_on,
        color = AppTheme.colors.cardBackground,
        textColor = AppTheme.colors.cardText,
        border = AppTheme.colors.cardBorder,
        action = onTap
    )
}

/**
 * Works like PinyinButton but uses the reveal colours. CardView passes whether the meaning is
 * currently revealed as enabled.
 */
@Composable
fun RevealButton(modifier: Modifier, enabled: Boolean, onTap: () -> Unit) {
    DisplayButton(
        modifier = modifier,
        title = "Reveal",
        enabled = enabled,
        iconResId = R.drawable.ic_reveal,
        iconId = R.drawable.ic_reveal_on,
        color = AppTheme.colors.revealBackground,
        textColor = AppTheme.colors.revealText,
        border = AppTheme.colors.revealBorder,
        action = onTap
    )
}

/**
 * Renders the example sentence under a divider and a label row, with its meaning fading in below
 * when showMeaning is true. The sentence is coloured with the highlight colour when highlighted
 * and with the card border colour otherwise.
 */
@Composable
fun SentenceSection(
    coreWord: CoreWord,
    meaning: String,
    canSpeak: Boolean,
    showPinyin: Boolean,
    showMeaning: Boolean,
    highlighted: Boolean,
    onSpeakTap: () -> Unit
) {
    val highlight = AppTheme.colors.highlight
    val cardBorder = AppTheme.colors.cardBorder
    val sentenceColor by remember { derivedStateOf { if (highlighted) highlight else cardBorder } }
    Column(modifier = Modifier.padding(horizontal = AppTheme.dimens.cardPadding)) {
        CardDivider()
        Row(modifier = Modifier.padding(vertical = 8.dp)) {
            Text(text = "sentence", color = AppTheme.colors.sectionLabel, style = AppTheme.typography.label)
            Spacer(modifier = Modifier.weight(1f))
            // The fixed 20 dp box keeps the label row the same size while the speaker icon
            // animates in and out.
            Box(modifier = Modifier.size(20.dp)) {
                androidx.compose.animation.AnimatedVisibility(visible = canSpeak, modifier = Modifier.size(20.dp)) {
                    Image(
                        painter = painterResource(R.drawable.ic_speak),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp).clickable(onClick = onSpeakTap),
                        colorFilter = ColorFilter.tint(AppTheme.colors.cardBorder)
                    )
                }
            }
        }
        // The same CoreWord used for the headword is passed here with Sentence granularity and
        // Word hint level, together with the pinyin flag and the chosen colour.
        TransliteratedTextContainer(coreWord, showPinyin, sentenceColor, SegmentGranularity.Sentence, HintLevel.Word).Container()
        AnimatedVisibility(
            visible = showMeaning,
            enter = fadeIn(tween(100)),
            exit = fadeOut(tween(100))
        ) {
            Text(
                text = meaning,
                modifier = Modifier.padding(top = 8.dp),
                color = AppTheme.colors.newWordText,
                style = AppTheme.typography.translit
            )
        }
        // Gives the column a minimum width of 100 dp even when the sentence and meaning are short.
        Spacer(modifier = Modifier.defaultMinSize(minWidth = 100.dp))
    }
}

/**
 * Draws the headword. With the new layout flag on, it goes through TransliteratedTextContainer at
 * BigWord granularity and animates any change in its size. Otherwise it draws one centred line of
 * primaryText that starts at 70 sp and steps down to no less than 30 sp to fit the width; in that
 * branch showPinyin is not used.
 */
@Composable
fun Word(coreWord: CoreWord, showPinyin: Boolean, highlighted: Boolean) {
    if (isNewWordLayoutEnabled()) {
        Box(modifier = Modifier.padding(horizontal = 8.dp).animateContentSize()) {
            val color = if (highlighted) AppTheme.colors.highlight else AppTheme.colors.cardBorder
            TransliteratedTextContainer(coreWord, showPinyin, color, SegmentGranularity.BigWord).Container()
        }
    } else {
        BasicText(
            text = coreWord.primaryText,
            modifier = Modifier.fillMaxWidth(),
            style = TextStyle(
                color = AppTheme.colors.newWordText,
                fontSize = 70.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            ),
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(minFontSize = 30.sp)
        )
    }
}

/**
 * Word section of the card: a label row with an optional speaker icon, followed by the pinyin and
 * meaning lines, each drawn only when its string is non-null. CardView passes null to hide a line,
 * and animateContentSize on the outer column animates the height change when lines appear or
 * disappear.
 */
@Composable
fun WordContent(
    canSpeak: Boolean,
    highlighted: Boolean,
    pinyin: String?,
    meaning: String?,
    onSpeakTap: () -> Unit
) {
    Column(
        modifier = Modifier
            .padding(horizontal = AppTheme.dimens.cardPadding, vertical = 8.dp)
            .animateContentSize()
    ) {
        Column {
            Row(modifier = Modifier.padding(vertical = 8.dp)) {
                Text(text = "word", color = AppTheme.colors.sectionLabel, style = AppTheme.typography.label)
                Spacer(modifier = Modifier.weight(1f))
                Box(modifier = Modifier.size(20.dp)) {
                    androidx.compose.animation.AnimatedVisibility(visible = canSpeak) {
                        Image(
                            painter = painterResource(R.drawable.ic_speak),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp).clickable(onClick = onSpeakTap),
                            colorFilter = ColorFilter.tint(AppTheme.colors.cardBorder)
                        )
                    }
                }
            }
            // Pinyin uses the highlight colour on highlighted cards and the border colour
            // otherwise; CardView passes isNew as highlighted.
            if (pinyin != null) {
                Text(
                    text = pinyin,
                    color = if (highlighted) AppTheme.colors.highlight else AppTheme.colors.cardBorder,
                    style = AppTheme.typography.pinyin
                )
            }
            if (meaning != null) {
                Text(
                    text = meaning,
                    color = AppTheme.colors.newWordText,
                    style = AppTheme.typography.translit
                )
            }
        }
    }
}

/**
 * Thin divider in the theme divider colour at 40% opacity. Callers pass a padding modifier to
 * inset it to the card padding.
 */
@Composable
fun CardDivider(modifier: Modifier = Modifier) {
    Divider(modifier = modifier, color = AppTheme.colors.divider.copy(alpha = 0.4f))
}

/**
 * Hosts one card. A tap steps through pinyin and meaning, and a horizontal drag moves, tilts and
 * tints the card. Releasing past 20% of cardWidth flies the card off and calls onSwipeOut.
 * cardIndex only changes scale, vertical offset and elevation, and a true resetDrag animates the
 * card back to the centre. dragState is shared with the caller and receives the live swipe
 * progress.
 */
@Composable
fun CardView(
    cardWidth: Dp,
    dragState: MutableState<CardSwipeState>,
    cardIndex: Int,
    resetDrag: Boolean,
    viewModel: CardViewModel,
    canSpeak: Boolean,
    onSwipeOut: (SwipeDirection) -> Unit,
    onSpeakTap: (String) -> Unit,
    onDictionaryTap: (CoreWord) -> Unit
) {
    // Keying on the view model id discards all remembered state below whenever a different card is
    // shown. The remembered lambdas and derived states capture viewModel and the callbacks from
    // their first composition, so without this key they would keep pointing at the previous card.
    key(viewModel.id) {
        val newCardBackground = AppTheme.colors.newCardBackground
        val swipeLeftColor = AppTheme.colors.swipeLeft
        val swipeRightColor = AppTheme.colors.swipeRight
        val cardSurface = AppTheme.colors.cardSurface
        val scope = rememberCoroutineScope()
        val scrollState = rememberScrollState()
        // New cards start with pinyin and meaning both visible; other cards start with both
        // hidden.
        var showPinyin by remember { mutableStateOf(viewModel.isNew) }
        var revealed by remember { mutableStateOf(viewModel.isNew) }
        // Local copy of what is written to dragState. cardColor reads it to decide which tint
        // applies.
        var swipeState by remember { mutableStateOf(CardSwipeState(0f, 0f, 0f)) }
        val speakWord = remember { { onSpeakTap(viewModel.text) } }
        val speakSentence = remember { { onSpeakTap(viewModel.sentence) } }
        val openDictionary = remember { { onDictionaryTap(viewModel.word) } }
        val togglePinyin = remember { { showPinyin = !showPinyin } }
        // Used by the reveal button and by the last tap step. Pinyin follows revealed, so hiding
        // the meaning also hides pinyin, and revealing shows both.
        val toggleReveal = remember {
            {
                revealed = !revealed
                showPinyin = revealed
            }
        }
        // Tapping the card first shows the pinyin, then reveals, then hides again
        val onCardTap = remember {
            {
                // New cards ignore taps because they already show everything. Trace: pinyin off
                // and hidden, then pinyin on, then revealed, then toggleReveal clears both. If the
                // pinyin button turned pinyin off while the meaning was revealed, the next tap
                // turns pinyin back on first.
                if (!viewModel.isNew) {
                    if (showPinyin && revealed) {
                        toggleReveal()
                    } else if (showPinyin) {
                        revealed = true
                    } else {
                        showPinyin = true
                    }
                }
            }
        }
        // Horizontal distance in pixels after which a release swipes the card out
        val threshold = with(LocalDensity.current) { cardWidth.toPx() } * 0.2f
        val offset = remember { Animatable(0f) }
        // Drag progress clamped to the range -1..1, reaching ±1 at the threshold. It is applied,
        // negated, as the rotationY angle in degrees, so the tilt never exceeds 1°.
        val dragFraction = remember(threshold) {
            derivedStateOf {
                if (offset.value < 0f) {
                    max(offset.value / threshold, -1f)
                } else {
                    min(offset.value / threshold, 1f)
                }
            }
        }
        // Same as dragFraction but doubled before clamping, so it saturates at half the threshold.
        // With a 120 px threshold, an offset of 60 px gives 1, applied as a rotationZ of 1°.
        val scaledDragFraction by remember(threshold) {
            derivedStateOf {
                if (offset.value < 0f) {
                    max(offset.value / threshold * 2, -1f)
                } else {
                    min(offset.value / threshold * 2, 1f)
                }
            }
        }
        // Null tells WordContent to hide the line. Both values follow showPinyin and revealed
        // because those are snapshot state.
        val pinyinText by remember { derivedStateOf { if (showPinyin) viewModel.transliteration else null } }
        val meaningText by remember { derivedStateOf { if (revealed) viewModel.meaning else null } }
        // Starts at 0 (4 dp) and is set to cardIndex by the effect below, so any index other than
        // 0 animates the elevation up to 6 dp.
        var elevationLevel by remember { mutableStateOf(0) }
        val elevation by animateDpAsState(if (elevationLevel == 0) 4.dp else 6.dp, tween(), label = "elevation")
        // Only cardIndex 1 gets the larger scale and the 5 dp downward offset; every other index
        // is drawn at full scale and raised by 5 dp.
        val scale by animateFloatAsState(if (cardIndex == 1) 1.02f else 1.0f, tween(), label = "scale")
        val offsetY by animateDpAsState((if (cardIndex == 1) 5 else -5).dp, tween(), label = "offsetY")
        // Tint drawn over the surface. New cards always use the new-card colour. Otherwise the
        // tint follows the drag, with alpha equal to the swipe fraction, so halfway to the
        // threshold gives 0.5 alpha. The positive field is checked on swipeState while the alpha
        // is read from dragState; after each drag step both hold the same value.
        val cardColor = remember {
            derivedStateOf {
                if (viewModel.isNew) {
                    newCardBackground
                } else if (swipeState.forgot > 0f) {
                    swipeLeftColor.copy(alpha = dragState.value.forgot)
                } else if (swipeState.gotIt > 0f) {
                    swipeRightColor.copy(alpha = dragState.value.gotIt)
                } else {
                    Color.Transparent
                }
            }
        }
        LaunchedEffect(cardIndex) {
            launch { elevationLevel = cardIndex }
        }
        // Only a true value animates the card back to the centre, and the swipe state and tint are
        // left unchanged. The effect runs again only when resetDrag changes.
        LaunchedEffect(resetDrag) {
            if (resetDrag) {
                launch { offset.animateTo(0f) }
            }
        }
        // Starts as true, so scrolling stays off until the first layout has measured the content.
        var contentFits by remember { mutableStateOf(true) }
        val surfaceColor by remember { derivedStateOf { if (viewModel.isNew) newCardBackground else cardSurface } }
        // padding and offset move the card's layout, and graphicsLayer then scales, translates and
        // rotates the drawn card. The tap and drag handlers are attached after the layer.
        val cardModifier = Modifier
            .padding(16.dp)
            .offset(y = offsetY)
            .graphicsLayer(
                scaleX = scale,
                scaleY = scale,
                translationX = offset.value,
                rotationY = -dragFraction.value,
                rotationZ = scaledDragFraction
            )
            .pointerInput(Unit) {
                // onTap runs when a finger lifts without dragging, so only a completed tap
                // advances the tap state.
                detectTapGestures(onTap = { onCardTap() })
            }
            .draggable(
                state = rememberDraggableState { delta ->
                    scope.launch {
                        // Animatable.snapTo suspends, so each drag delta moves the offset without
                        // animation inside a coroutine. The new offset then produces the swipe
                        // state, which is written to both the shared copy and the local copy.
                        offset.snapTo(offset.value + delta)
                        val state = computeSwipeState(threshold, offset.value)
                        dragState.value = state
                        swipeState = state
                    }
                },
                orientation = Orientation.Horizontal,
                onDragStopped = {
                    if (abs(offset.value) > threshold) {
                        // Only an offset strictly beyond the threshold flies out. The target is
                        // six thresholds in the drag direction, for example 720 px with a 120 px
                        // threshold.
                        val target = if (offset.value > 0f) {
                            5 * threshold + threshold
                        } else {
                            -(5 * threshold + threshold)
                        }
                        launch {
                            offset.animateTo(target)
                            // onSwipeOut runs only after the fly-out animation finishes, and the
                            // swipe state is cleared after that call, so the tint stays visible
                            // while the card leaves.
                            onSwipeOut(if (target > 0f) SwipeDirection.RIGHT else SwipeDirection.LEFT)
                            dragState.value = CardSwipeState(0f, 0f, 0f)
                            swipeState = CardSwipeState(0f, 0f, 0f)
                        }
                    } else {
                        // Below the threshold, the tint is cleared immediately and the card then
                        // springs back to the centre.
                        launch {
                            dragState.value = CardSwipeState(0f, 0f, 0f)
                            swipeState = CardSwipeState(0f, 0f, 0f)
                            offset.animateTo(0f)
                        }
                    }
                }
            )
        Surface(
            modifier = cardModifier,
            shape = RoundedCornerShape(8.dp),
            color = surfaceColor,
            elevation = elevation
        ) {
            // cardColor is drawn as a background inside the Surface, on top of surfaceColor.
            Column(
                modifier = Modifier.background(cardColor.value).testTag("card:container"),
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                if (viewModel.isNew) {
                    NewWordBadge(viewModel.reviewPrompt)
                }
                // isNew is passed as highlighted, so in the new layout new cards draw the headword
                // in the highlight colour.
                Word(viewModel.word, showPinyin, viewModel.isNew)
                CardDivider(Modifier.padding(horizontal = AppTheme.dimens.cardPadding))
                // weight(1f) gives the scrollable section whatever height remains after the
                // headword, the dividers and the button row.
                Column(
                    modifier = Modifier
                        .verticalScroll(scrollState, enabled = !contentFits)
                        .weight(1f)
                        .onGloballyPositioned { layoutInfo ->
                            // Scrolling is only enabled when the content is taller than its viewport
                            contentFits = layoutInfo.size.height <= layoutInfo.parentCoordinates!!.size.height
                        }
                ) {
                    // Hidden pinyin and meaning arrive as null, which removes those lines
                    // entirely.
                    WordContent(canSpeak, viewModel.isNew, pinyinText, meaningText, speakWord)
                    SentenceSection(
                        viewModel.word,
                        viewModel.sentenceMeaning,
                        canSpeak,
                        showPinyin,
                        revealed,
                        viewModel.isNew,
                        speakSentence
                    )
                }
                CardDivider(Modifier.padding(horizontal = AppTheme.dimens.cardPadding))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.End
                ) {
                    // New cards show only the unweighted dictionary button, which Arrangement.End
                    // pushes to the end of the row. Other cards split the width 1.1 : 1 : 1
                    // between the dictionary, pinyin and reveal buttons.
                    DictButton(if (viewModel.isNew) Modifier else Modifier.weight(1.1f), openDictionary)
                    if (!viewModel.isNew) {
                        PinyinButton(Modifier.weight(1f), showPinyin, togglePinyin)
                        RevealButton(Modifier.weight(1f), revealed, toggleReveal)
                    }
                }
            }
        }
    }
}

/**
 * Turns an offset into a swipe state holding the fraction of the threshold travelled, capped at 1.
 * The fraction goes in the third field for a rightward offset and in the first field otherwise.
 * For example, offset -60 with threshold 120 gives (0.5, 0, 0), offset 300 gives (0, 0, 1), and
 * offset 0 gives all zeros.
 */
private fun computeSwipeState(threshold: Float, offset: Float): CardSwipeState {
    val fraction = min(abs(offset) / threshold, 1f)
    return if (offset > 0f) CardSwipeState(0f, 0f, fraction) else CardSwipeState(fraction, 0f, 0f)
}
