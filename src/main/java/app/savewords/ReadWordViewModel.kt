/*
 * Wraps one MatchingWord with a random id, its marquee text (empty when null) and whether it has a
 * crWord.
 */
package app.savewords

import org.pridara.duchinese.viewModel.greatJob.MatchingWord
import java.util.UUID

data class ReadWordViewModel(val matchingWord: MatchingWord) {
    /**
     * Declared in the body, so data-class equals and hashCode ignore it, and each wrapper gets a
     * new id.
     */
    val id: UUID = UUID.randomUUID()

    val marqueeWordText: String
        get() = matchingWord.marqueeWord.text ?: ""

    fun hasCrWord(): Boolean = matchingWord.crWord != null
}
