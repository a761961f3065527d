package app.reader.study

import db.MarqueeDocument
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.marquee.BaseMarqueeWord

/**
 * Fixed counts taken from constructor defaults; each can be set on its own.
 */
class WordProgressStats(
    override val totalWordCount: Int = 100,
    override val studiedTodayCount: Int = 9,
    override val dueWordCount: Int = 210,
    override val forgottenWordsCount: Int = 3,
    override val weakWordsCount: Int = 2,
    override val strongWordsCount: Int = 2,
    override val notStudiedWordsCount: Int = 2,
) : WordSessionState {
    /**
     * Always false, whatever indexes or document are passed.
     */
    override fun containsWords(wordIndexes: List<Int>, document: MarqueeDocument): Boolean = false

    override fun markWordLearned(word: CoreWord) = Unit

    /**
     * Ignores its arguments and always returns the sample word at index 5.
     */
    override fun findWord(
        marqueeWord: BaseMarqueeWord,
        checkMeaning: Boolean,
        equalMeaning: Boolean,
    ): CoreWord = SampleWordFactory.createSampleWord(index = 5)
}
