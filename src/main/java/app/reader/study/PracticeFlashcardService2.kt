/*
 * Implements FlashcardService over a WordRepository, choosing the words to practise and saving
 * each graded or reverted CoreWord.
 */
package app.reader.study

import app.cache.WordRepository
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.services.CardResult
import org.pridara.duchinese.services.FlashcardService
import org.pridara.duchinese.services.MemoryState
import org.pridara.duchinese.services.PracticeMode

class PracticeFlashcardService2(
    private val wordStore: WordRepository,
    private val practiceMode: PracticeMode,
    private val maxWordsCount: Int,
) : FlashcardService {
    /**
     * NORMAL sorts recent words by ascending priority, so failed words come first, and keeps at
     * most maxWordsCount; the sort is stable, so ties keep the repository order. FORGOTTEN_CRAM
     * returns every relearning word, unsorted and unlimited.
     */
    override fun getWordsForPractice(): List<CoreWord> =
        when (practiceMode) {
            PracticeMode.NORMAL ->
                wordStore.getRecentWords().sortedWith(PriorityComparator())
                    .take(maxWordsCount)
            PracticeMode.FORGOTTEN_CRAM -> wordStore.getRelearningWords()
        }

    override fun update(
        word: CoreWord,
        memoryState: MemoryState,
    ) {
        // Maps the answer to a response grade of 2, 3 or 5 for updateForResponse, then saves the
        // word. NONE leaves the word unchanged and unsaved.
        when (memoryState) {
            MemoryState.FORGOT -> word.updateForResponse(2)
            MemoryState.ALMOST -> word.updateForResponse(3)
            MemoryState.GOT_IT -> word.updateForResponse(5)
            MemoryState.NONE -> return
        }

        wordStore.updateWord(word)
    }

    override fun revert(cardResult: CardResult) {
        // Copies the values held in cardResult back onto the card's word, undoing an update, then
        // saves it.
        cardResult.card.word.apply {
            this.score = cardResult.score
            successCount = cardResult.successCount
            failureCount = cardResult.failureCount
            easiness = cardResult.easiness
            dueAt = cardResult.dueAt
            studiedAt = cardResult.studiedAt
        }.also(wordStore::updateWord)
    }

    private class PriorityComparator : Comparator<CoreWord> {
        override fun compare(
            o1: CoreWord,
            o2: CoreWord,
        ) = compareValues(o1.priority(), o2.priority())
    }
}
