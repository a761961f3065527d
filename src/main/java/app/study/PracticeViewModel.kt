/*
 * Runs one flashcard practice session over words from FlashcardService. It keeps a card queue
 * whose first element is the top card, and a list of CardResult entries in swipe order. The
 * constructor queues each word once, plus a later repeat of every first-time card. onSwipe records
 * a memory state, reports it to the service and drops the word's cards; undo reverses the latest
 * result. remainingCount counts unfinished words, and updateViewState switches between practice
 * and results as the queue empties or refills.
 */
package app.study

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import app.content2.ReviewMode
import app.flashcards.SwipeDirection
import app.flashcards.TripleProgress
import app.reader.study.NoOpTestListener
import app.reader.study.PhrasePlayer
import app.reader.study.TestListener
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.services.CardResult
import org.pridara.duchinese.services.FlashcardService
import org.pridara.duchinese.services.MemoryState
import org.pridara.duchinese.services.PracticeMode
import org.pridara.duchinese.services.ViewState
import java.util.UUID

class PracticeViewModel(
    private val practiceService: FlashcardService,
    practiceMode: PracticeMode,
    private val speechService: PhrasePlayer,
    private val useComplexScript: Boolean,
    private val analyticsService: TestListener = NoOpTestListener(),
    restoredState: PracticeSavedState? = null
) : ViewModel() {
    companion object

    val cards = mutableStateListOf<CardViewModel>()
    val results = mutableStateListOf<CardResult>()

    var viewState by mutableStateOf(ViewState.PRACTICING)
    var currentWord by mutableStateOf<CoreWord?>(null)
    var onCardFinished: ((CoreWord) -> Unit)? = null
    var sessionId by mutableStateOf<UUID?>(null)
    var isForgottenCram by mutableStateOf(false)
    var remainingCount by mutableStateOf(0)
    var isFinished by mutableStateOf(false)
    val lastCard: CardViewModel?
        get() = cards.firstOrNull()

    init {
        isForgottenCram = practiceMode == PracticeMode.FORGOTTEN_CRAM
        results.clear()
        val activeCards = practiceService.getWordsForPractice()
            .mapTo(ArrayList()) { CardViewModel(it, it.isNew, useComplexScript) }
        // insertRepeats works on a copy, so remainingCount counts words, not queued cards
        // including repeats.
        val queuedCards = insertRepeats(activeCards.toCollection(ArrayList()))
        remainingCount = activeCards.size
        cards.addAll(queuedCards)

        sessionId = cards.firstOrNull()?.id
    }

    fun speak(phrase: String) {
        // Only an explicit false skips speech; a null availability value still speaks.
        if (speechService.languageAvailable().value == false) {
            return
        }
        speechService.speak(phrase)
    }

    fun stopSpeaking() {
        speechService.stop()
    }

    /**
     * In forgotten cram, the requeued back copy of the word is removed first. The restored card
     * then goes back on top with its removal flags cleared, and the card below it gets a new id.
     */
    fun undo() {
        val result = results.removeLastOrNull() ?: return
        if (isForgottenCram) {
            removeResultCard(result)
        }
        practiceService.revert(result)
        result.card.shouldBeRemoved.value = false
        result.card.removalDirection.value = null
        cards.add(0, result.card)
        if (cards.size > 1) {
            cards[1].regenerateId()
        }
        updateViewState()
        stopSpeaking()
    }

    fun onSwipe(direction: SwipeDirection, word: CoreWord?) {
        val targetWord = word ?: return
        val card = findCard(targetWord) ?: return
        speechService.stop()
        card.clearRemovalState()
        // The first showing of a new card is only logged as NONE and removed. It is not reported
        // to the service and does not update the view state; the repeat added at construction is
        // what gets graded.
        if (card.firstAppearance) {
            results.add(CardResult(card.copy(), MemoryState.NONE))
            cards.remove(card)
            return
        }
        when (direction) {
            SwipeDirection.UP -> recordResult(card, MemoryState.ALMOST)
            SwipeDirection.LEFT -> recordResult(card, MemoryState.FORGOT)
            SwipeDirection.RIGHT -> recordResult(card, MemoryState.GOT_IT)
        }
        // requeueWord drops every queued card of the word, including a pending repeat. Only a
        // forgotten card in cram mode returns, as a fresh card at the end.
        val shouldForgotten = direction == SwipeDirection.LEFT && isForgottenCram
        requeueWord(targetWord, shouldForgotten)
        updateViewState()
    }

    fun finishWord(word: CoreWord) {
        remainingCount -= 1
        // Words are matched by dbId, so every card and result of the word goes. isFinished turns
        // true once remainingCount reaches zero.
        cards.removeAll { it.word.dbId == word.dbId }
        results.removeAll { it.card.word.dbId == word.dbId }
        isFinished = remainingCount == 0
        onCardFinished?.invoke(word)
        updateViewState()
    }

    fun recordResult(card: CardViewModel, memoryState: MemoryState) {
        // In forgotten cram, only the latest result per word is kept; in normal mode there is one
        // result per graded swipe.
        val index = results.indexOfFirst { it.card.word == card.word }
        if (isForgottenCram && index > -1) {
            results.removeAt(index)
        }
        results.add(CardResult(card.copy(), memoryState))
        practiceService.update(card.word, memoryState)
    }

    fun hasResults() = results.isNotEmpty()

    val pendingResults: List<CardResult>
        get() = results.filter { !it.card.firstAppearance }

    fun getResultSummary(): TripleProgress {
        val results = pendingResults
        val taken = results.count { it.memoryState == MemoryState.FORGOT }
        val tricky = results.count { it.memoryState == MemoryState.ALMOST }
        val remembered = results.count { it.memoryState == MemoryState.GOT_IT }
        return TripleProgress(taken, tricky, remembered)
    }

    fun getIsCurrentCardSelected() =
        lastCard?.firstAppearance ?: false

    /**
     * For example, 5 words with graded results FORGOT, GOT_IT, ALMOST show "2/5" in cram and "3/5"
     * otherwise.
     */
    fun getProgressText() = if (isForgottenCram) {
        "${pendingResults.count { it.memoryState != MemoryState.FORGOT }}/${remainingCount}"
    } else {
        "${pendingResults.size}/${remainingCount}"
    }

    fun getSpeechService(): PhrasePlayer = speechService

    private fun requeueWord(word: CoreWord, putOnBackStack: Boolean) {
        cards.removeAll { it.word == word }
        if (putOnBackStack) {
            val newCard = CardViewModel(word, false, useComplexScript)
            cards.add(newCard)
        }
    }

    private fun findCard(word: CoreWord): CardViewModel? {
        return cards.firstOrNull { it.word == word }
    }

    /**
     * Repeat copies are marked as not first-time, so the loop never repeats them again.
     */
    private fun insertRepeats(cardList: ArrayList<CardViewModel>): ArrayList<CardViewModel> {
        // The size is read on every pass, so cards shifted by an inserted repeat are still visited.
        var i = 0
        while (i < cardList.size) {
            if (cardList[i].firstAppearance) {
                insertRepeatAt(i, cardList)
            }
            i++
        }
        return cardList
    }

    // A first-time card comes back as a repeat three positions later, or at the end.
    private fun insertRepeatAt(index: Int, cardList: ArrayList<CardViewModel>) {
        // For example, new cards A, B, C, D, E put A's repeat at index 3, giving A, B, C, A, D, E.
        // With only A, B, C, every repeat lands at the end.
        var repeatPosition = index + 3
        if (repeatPosition >= cardList.size) {
            repeatPosition = -1
        }
        val card = cardList[index]
        val repeatCard = card.copy()
        repeatCard.firstAppearance = false
        repeatCard.regenerateId()
        if (repeatPosition >= 0) {
            cardList.add(repeatPosition, repeatCard)
        } else {
            cardList.add(repeatCard)
        }
    }

    private fun updateViewState() {
        // An empty queue with words unfinished opens the results view. If cards come back while
        // reviewing, for example after undo, the view returns to practicing with abort and restart
        // events.
        if (cards.isEmpty() && remainingCount != 0) {
            viewState = ViewState.REVIEWING_RESULTS
            analyticsService.onTestStarted(remainingCount, reviewType())
            analyticsService.onTestCompleted(reviewType())
        } else if (viewState == ViewState.REVIEWING_RESULTS) {
            viewState = ViewState.PRACTICING
            analyticsService.onTestAborted(reviewType())
            analyticsService.onTestRestarted(remainingCount, reviewType())
        }
    }

    private fun reviewType(): ReviewMode =
        if (isForgottenCram) ReviewMode.FORGOTTEN else ReviewMode.NORMAL

    override fun onCleared() {
        super.onCleared()
        speechService.stop()
    }

    private fun removeResultCard(card: CardResult) {
        // Only later copies go; any first-time card of the word stays queued.
        cards.removeAll { it.word.dbId == card.card.word.dbId && !it.firstAppearance }
    }
}
