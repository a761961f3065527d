package app.reader.study

import android.content.ContentValues
import app.content2.PinyinUtils
import db.MarqueeDocument
import db.asZhWord
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.marquee.BaseMarqueeWord
import text.buildAnnotationJson
import text.wordOffsetsJson

object WordUpdateMapper {

    /**
     * Keeps the spelling and transliteration of wordToUpdate, but takes meaning, level, document
     * and sentence context from the occurrence at newWordIndex.
     */
    fun toUpdateValues(
        wordToUpdate: CoreWord,
        newWordIndex: Int,
        document: MarqueeDocument
    ): ContentValues {
        return ContentValues().apply {
            val now = System.currentTimeMillis()
            // Throws ClassCastException if the entry at newWordIndex is not a BaseMarqueeWord.
            val word = document.words[newWordIndex] as BaseMarqueeWord
            val sentenceWords = document.wordsInSentence(newWordIndex)
            val sentenceJa = document.getWordTextJa(newWordIndex)
            val sentenceZh = document.getWordTextZh(newWordIndex)
            val sentenceLemmaRomaji = document.getWordPronunciation(newWordIndex)
            val sentenceTranslation = document.getSentenceTranslation(newWordIndex)
            val sentenceIdx = wordOffsetsJson(sentenceWords, newWordIndex, document.getSentenceStart(newWordIndex))

            put("simplified_hanzi", wordToUpdate.asZhWord().simplifiedHanzi)
            put("text", wordToUpdate.text)
            put("transliteration", wordToUpdate.transliteration)
            put("translit_romanized", PinyinUtils.toToneless(wordToUpdate.transliteration))
            put("translit_sort", PinyinUtils.toNumbered(wordToUpdate.transliteration))
            put("meaning", word.meaning)
            put("level", word.level.value)
            put("document_identifier", document.getIdentifier())
            put("document_title", document.getTitle())
            put("sentence_sc", sentenceJa)
            // When null, the column is omitted, so an update leaves the stored annotation
            // unchanged.
            buildAnnotationJson(sentenceWords)?.let { put("sentence_pinyined_string", it) }
            put("sentence_idx", sentenceIdx)
            put("sentence", sentenceZh)
            put("sentence_translit", sentenceLemmaRomaji)
            put("sentence_meaning", sentenceTranslation)
            // uuid and saved_at are not included, so the record keeps its identity and save time
            // and is only flagged for sync.
            put("needs_sync", true)
            put("changed_at", now)
        }
    }
}
