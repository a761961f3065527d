/*
 * Builds ContentValues that rebind an existing saved word to a new occurrence in a
 * MarqueeDocument. Headword text and transliteration are kept from the existing word. Meaning,
 * level, document identity and sentence context come from the document word at newWordIndex.
 */
package app.reader.study

import android.content.ContentValues
import app.content2.PinyinUtils
import app.text.buildAnnotationJson
import app.text.wordOffsetsJson
import db.MarqueeDocument
import db.asZhWord
import org.pridara.duchinese.models.CoreWord

object WordUpdateMapper {

    fun toUpdateValues(
        wordToUpdate: CoreWord,
        newWordIndex: Int,
        document: MarqueeDocument
    ): ContentValues {
        // No uuid or saved_at is written, so an update with these values leaves those columns as
        // stored. needs_sync and changed_at mark the row as locally changed.
        return ContentValues().apply {
            val now = System.currentTimeMillis()
            val word = document.marqueeWords[newWordIndex]
            val sentenceWords = document.getWordsInSentence(newWordIndex)
            val sentenceSimplified = document.getWordTextJa(newWordIndex)
            val sentenceZh = document.getWordTextZh(newWordIndex)
            val sentenceTranslit = document.getWordPronunciation(newWordIndex)
            val sentenceTranslation = document.getSentenceTranslation(newWordIndex)
            // Offsets are relative to the start of the sentence range, matching how
            // WordRecordMapper computes sentence_idx.
            val sentenceIdx = sentenceWords.wordOffsetsJson(newWordIndex, document.getSentenceRange(newWordIndex).start)

            put("simplified_hanzi", wordToUpdate.asZhWord().simplifiedHanzi)
            put("text", wordToUpdate.text)
            put("transliteration", wordToUpdate.transliteration)
            put("translit_romanized", PinyinUtils.toToneless(wordToUpdate.transliteration))
            put("translit_sort", PinyinUtils.toNumbered(wordToUpdate.transliteration))
            put("meaning", word.meaning)
            put("level", word.level.rank)
            put("document_identifier", document.identifier)
            put("document_title", document.title)
            put("sentence_sc", sentenceSimplified)
            // The annotation is put only when it is non-null, so an existing stored value stays
            // otherwise.
            sentenceWords.buildAnnotationJson()?.let { put("sentence_pinyined_string", it) }
            put("sentence_idx", sentenceIdx)
            put("sentence", sentenceZh)
            put("sentence_translit", sentenceTranslit)
            put("sentence_meaning", sentenceTranslation)
            put("needs_sync", true)
            put("changed_at", now)
        }
    }
}
