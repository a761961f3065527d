package repository

import app.cache.WordRepository
import app.flashcards.SaveService
import db.MarqueeDocument
import db.toMatchingWords
import org.pridara.duchinese.models.json.FinishedReadingChartResponse
import org.pridara.duchinese.viewModel.greatJob.MatchingWord

/** Saves the words of a finished lesson through the word store. */
class WordsRepository(
    private val wordRepository: WordRepository,
    private val document: MarqueeDocument?,
) : SaveService {

    // Each match carries the saved word with the same text, reading and meaning, if there is one.
    override fun matchingWords(readWords: List<FinishedReadingChartResponse.ReadWord>): List<MatchingWord> {
        val document = document ?: return emptyList()
        return document.toMatchingWords(ArrayList(readWords)).map {
            it.copy(crWord = wordRepository.findWord(it.marqueeWord, true, true))
        }
    }

    override fun saveWords(words: List<MatchingWord>): Boolean {
        val document = document ?: return false
        // insertWords inserts one row per document word index (false if any insert failed).
        return wordRepository.insertWords(words.map { it.index }, document)
    }
}
