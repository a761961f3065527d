package app.flashcards

import org.pridara.duchinese.models.json.FinishedReadingChartResponse
import org.pridara.duchinese.viewModel.greatJob.MatchingWord

/** Matches the words read in a lesson to the document and the saved words, and saves them. */
interface SaveService {
    fun matchingWords(readWords: List<FinishedReadingChartResponse.ReadWord>): List<MatchingWord>

    /** True when every word was saved. */
    fun saveWords(words: List<MatchingWord>): Boolean
}
