/*
 * Builds the lists shown after a flashcard practice round from its card results: one list per
 * rating, plus one list of every reviewed card. Each entry carries the display text,
 * transliteration, due days and the word itself. Construction registers a callback on the practice
 * view model, so each finished word is dropped from the rated and reviewed lists. The counts and
 * the summary text are recomputed on every read, so they follow those removals.
 */
package app.study

import androidx.compose.runtime.mutableStateOf
import app.flashcards.FlashcardRating
import app.flashcards.WordCounts
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.services.CardResult
import org.pridara.duchinese.services.MemoryState

class ReviewSession(
    practicedCards: List<CardResult>,
    flashcardsViewModel: PracticeViewModel,
) {
    data class ListItem(
        val text: String,
        val transliteration: String,
        val dueDays: String,
        val word: CoreWord
    )

    init {
        /**
         * The lambda captures this session and reaches the lists only when the view model invokes
         * it, not at registration.
         */
        flashcardsViewModel.onCardFinished = { word -> onWordFinished(word) }
    }

    /**
     * Read once at construction; a null availability value counts as false.
     */
    val enabled = flashcardsViewModel.getSpeechService().languageAvailable().value ?: false
    /**
     * Compose state holding the selected rating, starting with none.
     */
    val state = mutableStateOf<FlashcardRating?>(null)
    private val _newCards = buildItems(practicedCards, FlashcardRating.NEW)
    val newCards: MutableList<ListItem> = _newCards
    val gotItCards = buildItems(practicedCards, FlashcardRating.GOT_IT)
    val almostCards = buildItems(practicedCards, FlashcardRating.ALMOST)
    val forgotCards = buildItems(practicedCards, FlashcardRating.FORGOT)
    val reviewedCards = buildItems(practicedCards, null)

    private fun onWordFinished(word: CoreWord) {
        removeWord(word)
    }

    private fun buildItems(
        cardResult: List<CardResult>,
        type: FlashcardRating?
    ): MutableList<ListItem> {
        // The filters are independent, so one result can land in several lists: a new card rated
        // GOT_IT appears in the NEW, GOT_IT and all-cards lists.
        return cardResult
            .filter {
                when (type) {
                    FlashcardRating.NEW -> it.card.isNew
                    FlashcardRating.GOT_IT -> it.memoryState == MemoryState.GOT_IT
                    FlashcardRating.ALMOST -> it.memoryState == MemoryState.ALMOST
                    FlashcardRating.FORGOT -> it.memoryState == MemoryState.FORGOT
                    null -> true
                }
            }.map { it.card.word }
            .map {
                ListItem(
                    text = it.primaryText,
                    transliteration = it.transliteration ?: "",
                    dueDays = it.dueDays,
                    word = it
                )
            }
            .toMutableList()
    }

    private fun isSameWordGotIt(word: CoreWord, item: ListItem) = item.word == word

    private fun isSameWordAlmost(word: CoreWord, item: ListItem) = item.word == word

    private fun isSameWordForgot(word: CoreWord, item: ListItem) = item.word == word

    private fun isSameWordReviewed(word: CoreWord, item: ListItem) = item.word == word

    /**
     * Removes every entry whose word is equal to the given one from the rated and reviewed lists.
     * newCards is not touched, so countOf(NEW) keeps its built size.
     */
    fun removeWord(word: CoreWord) {
        gotItCards.removeAll { isSameWordGotIt(word, it) }
        almostCards.removeAll { isSameWordAlmost(word, it) }
        forgotCards.removeAll { isSameWordForgot(word, it) }
        reviewedCards.removeAll { isSameWordReviewed(word, it) }
    }

    /**
     * A fresh WordCounts is built from the current list sizes on each access.
     */
    val counts: WordCounts
        get() = WordCounts(
            new = countOf(FlashcardRating.NEW),
            gotIt = countOf(FlashcardRating.GOT_IT),
            almost = countOf(FlashcardRating.ALMOST),
            forgot = countOf(FlashcardRating.FORGOT)
        )

    fun countOf(type: FlashcardRating): Int {
        return when (type) {
            FlashcardRating.NEW -> newCards.size
            FlashcardRating.GOT_IT -> gotItCards.size
            FlashcardRating.ALMOST -> almostCards.size
            FlashcardRating.FORGOT -> forgotCards.size
        }
    }

    /**
     * Pluralizes only when a count is above one: 3 reviewed with 1 new gives "…reviewed 3 words,
     * including 1 new word", and 0 reviewed gives "0 word".
     */
    val summaryText: String
        get() {
            val total = reviewedCards.size
            return if (newCards.isEmpty()) {
                "You‘ve just reviewed $total word${if (total > 1) "s" else ""}."
            } else {
                "You‘ve just reviewed $total word${if (total > 1) "s" else ""}, including ${newCards.size} new word${if (newCards.size > 1) "s" else ""}"
            }
        }
}
