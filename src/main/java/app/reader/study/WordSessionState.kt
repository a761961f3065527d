/*
 * Describes a study session's counters and progress, plus operations to find a saved word that
 * matches a document word, mark words learned, and insert document words by index.
 */
package app.reader.study

import db.MarqueeDocument
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.marquee.BaseMarqueeWord

interface WordSessionState {
    val remainingCount: Int
    val currentIndex: Int
    val correctCount: Int
    val totalWords: Int
    val streak: Int
    val progress: Int
    val level: Int
    
    fun findWord(marqueeWord: BaseMarqueeWord, checkMeaning: Boolean, equalMeaning: Boolean): CoreWord?
    fun markWordLearned(word: CoreWord)
    fun insertWords(wordIndexes: List<Int>, document: MarqueeDocument): Boolean
}
