/*
 * Contract to fetch words for practice, record a MemoryState for a word, and revert a recorded
 * CardResult.
 */
package org.pridara.duchinese.services

import org.pridara.duchinese.models.CoreWord

interface FlashcardService {
    fun getWordsForPractice(): List<CoreWord>
    fun update(word: CoreWord, memoryState: MemoryState)
    fun revert(cardResult: CardResult)
}
