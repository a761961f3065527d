/*
 * Supplies fixed sample words for practice without persistence. getWordsForPractice builds fifteen
 * words for indexes 1 through 15, while update and revert ignore their input.
 */
package app.reader.study

import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.services.CardResult
import org.pridara.duchinese.services.FlashcardService
import org.pridara.duchinese.services.MemoryState

class PracticeFlashcardService : FlashcardService {
    
    override fun getWordsForPractice(): List<CoreWord> {
        return (1 until 16).map { SampleWordFactory.createSampleWord(it) }
    }
    
    override fun update(word: CoreWord, memoryState: MemoryState) {
        // No-op for practice
    }
    
    override fun revert(cardResult: CardResult) {
        // No-op for practice
    }
}
