package app.flashcards

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import app.study.PracticeViewModel
import org.pridara.duchinese.ui.views.dictionary.navigateToFlashcardDictionary

/**
 * The card stack: the top card and the one under it. A sideways swipe on the top card answers it
 * (left Forgot, right Got it); an upward swipe answers Almost.
 */
@Composable
fun PracticeView(viewModel: PracticeViewModel, navController: NavController) {
    val dragState = remember { mutableStateOf(CardSwipeState(0f, 0f, 0f)) }
    val canSpeak = viewModel.getSpeechService().languageAvailable().value
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val cardWidth = maxWidth - 32.dp
        // An upward drag longer than a fifth of the card width counts as a swipe up.
        val upThreshold = with(LocalDensity.current) { cardWidth.toPx() } * 0.2f
        val visibleCards = viewModel.cards.take(2)
        // Drawn bottom first, so the top card (index 0) is composed last and lies above.
        visibleCards.withIndex().reversed().forEach { (index, card) ->
            val modifier = if (index == 0) {
                Modifier.pointerInput(card.id) {
                    var dragged = 0f
                    detectVerticalDragGestures(
                        onDragStart = { dragged = 0f },
                        onDragEnd = {
                            if (-dragged > upThreshold) viewModel.onSwipe(SwipeDirection.UP, card.word)
                        },
                        onVerticalDrag = { _, delta -> dragged += delta },
                    )
                }
            } else {
                Modifier
            }
            Box(modifier = modifier) {
                CardView(
                    cardWidth = cardWidth,
                    dragState = dragState,
                    cardIndex = index,
                    resetDrag = index != 0,
                    viewModel = card,
                    canSpeak = canSpeak != false,
                    onSwipeOut = { direction -> viewModel.onSwipe(direction, card.word) },
                    onSpeakTap = { phrase -> viewModel.speak(phrase) },
                    onDictionaryTap = { word -> navController.navigateToFlashcardDictionary(word) },
                )
            }
        }
    }
}
