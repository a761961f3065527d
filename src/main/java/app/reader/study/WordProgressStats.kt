/*
 * WordSessionState with fixed values: every counter comes from a constructor default, insertWords
 * always returns false and markWordLearned does nothing. findWord ignores its arguments and
 * returns SampleWordFactory.createSampleWord(5).
 */
package app.reader.study

import db.MarqueeDocument
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.marquee.BaseMarqueeWord

class WordProgressStats(
    override val totalWords: Int = 100,
    override val correctCount: Int = 9,
    override val remainingCount: Int = 210,
    override val currentIndex: Int = 3,
    override val level: Int = 2,
    override val streak: Int = 2,
    override val progress: Int = 2,
) : WordSessionState {
    override fun insertWords(wordIndexes: List<Int>, document: MarqueeDocument): Boolean = false

    override fun markWordLearned(word: CoreWord) = Unit

    override fun findWord(
        marqueeWord: BaseMarqueeWord,
        checkMeaning: Boolean,
        equalMeaning: Boolean,
    ): CoreWord = SampleWordFactory.createSampleWord(5)
}
