/*
 * Pairs each read word from a reading-chart response with a word of the document, keeping the
 * input order, and logs any read word that has no pair.
 */
package db

import nb.ReadingLogger
import org.pridara.duchinese.models.json.FinishedReadingChartResponse
import org.pridara.duchinese.viewModel.greatJob.MatchingWord

fun MarqueeDocument.toMatchingWords(words: ArrayList<FinishedReadingChartResponse.ReadWord>): ArrayList<MatchingWord> {
    val matches = ArrayList<MatchingWord>()

    for (word in words) {
        // A word matches only when both its traditional hanzi and its meaning are equal, and only
        // the first such document word is used.
        val matchIndex = this.marqueeWords.indexOfFirst { doc ->
            doc.asZhMarqueeWord().traditionalHanzi == word.tcHanzi && doc.meaning == word.meaning
        }
        if (matchIndex != -1) {
            matches.add(
                MatchingWord(
                    matchIndex,
                    this.marqueeWords[matchIndex],
                    null,
                    word,
                )
            )
        } else {
            // The unmatched word gets no entry, so the result can be shorter than the input.
            ReadingLogger.logError()
        }
    }
    return matches
}
