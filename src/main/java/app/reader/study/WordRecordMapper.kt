/*
 * Turns a word into ContentValues for a saved-word row, taken either from a word at a position in
 * a MarqueeDocument or from a JsonWord. The document path gathers the word's sentence text,
 * reading, translation and offsets from the document, generates a fresh uuid and sets needs_sync
 * to true. The JSON path copies stored fields, including study counters and dates, and sets
 * needs_sync to false.
 */
package app.reader.study

import android.content.ContentValues
import app.content2.PinyinUtils
import app.hanzi.HanziConverter
import app.text.buildAnnotationJson
import app.text.wordOffsetsJson
import db.MarqueeDocument
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.JsonWord

object WordRecordMapper {

    fun toDocumentValues(wordIndex: Int, document: MarqueeDocument): ContentValues {
        val uuid = CoreWord.generateUuid()
        // One timestamp is read and reused, so changed_at and saved_at hold the same value.
        val now = System.currentTimeMillis()
        val word = document.marqueeWords[wordIndex]
        val sentenceWords = document.getWordsInSentence(wordIndex)
        val sentenceSimplified = document.getWordTextJa(wordIndex)
        val sentenceZh = document.getWordTextZh(wordIndex)
        val sentenceTranslit = document.getWordPronunciation(wordIndex)
        val sentenceTranslation = document.getSentenceTranslation(wordIndex)
        // Word offsets are computed relative to the start of the word's sentence range, so they
        // index into the sentence text rather than the whole document.
        val sentenceIdx = sentenceWords.wordOffsetsJson(wordIndex, document.getSentenceRange(wordIndex).start)
        val documentIdentifier = document.identifier
        val documentTitle = document.title

        return ContentValues().apply {
            put("simplified_hanzi", HanziConverter.convert(word).simplified)
            put("text", HanziConverter.convert(word).traditional)
            put("transliteration", word.lemmaRomajiNonNull)
            // Both transliteration variants come from the same romanization: one without tones,
            // and one in numbered form stored as translit_sort.
            put("translit_romanized", PinyinUtils.toToneless(word.lemmaRomajiNonNull))
            put("translit_sort", PinyinUtils.toNumbered(word.lemmaRomajiNonNull))
            put("meaning", word.meaning)
            put("level", word.level.rank)
            put("document_identifier", documentIdentifier)
            put("document_title", documentTitle)
            put("sentence_sc", sentenceSimplified)
            put("sentence", sentenceZh)
            put("sentence_translit", sentenceTranslit)
            put("sentence_meaning", sentenceTranslation)
            put("sentence_idx", sentenceIdx)
            // The annotation column is set only when buildAnnotationJson returns non-null;
            // otherwise it is absent from the values.
            sentenceWords.buildAnnotationJson()?.let { put("sentence_pinyined_string", it) }
            put("uuid", uuid)
            put("needs_sync", true)
            put("changed_at", now)
            put("saved_at", now)
            put("saved_at", now)
        }
    }

    fun fromJsonWord(jsonWord: JsonWord): ContentValues {
        return ContentValues().apply {
            put("simplified_hanzi", jsonWord.scHanzi)
            put("text", jsonWord.tcHanzi)
            put("transliteration", jsonWord.pinyin)
            put("translit_romanized", PinyinUtils.toToneless(jsonWord.pinyin))
            put("translit_sort", PinyinUtils.toNumbered(jsonWord.pinyin))
            put("meaning", jsonWord.meaning)
            put("level", jsonWord.hskLevel)
            put("document_identifier", jsonWord.documentIdentifer)
            put("document_title", jsonWord.documentTitle)
            put("sentence_sc", jsonWord.sentenceSc)
            put("sentence", jsonWord.sentenceTc)
            put("sentence_translit", jsonWord.sentencePinyin)
            put("sentence_meaning", jsonWord.sentenceTranslation)
            put("sentence_idx", jsonWord.sentenceIdx)
            put("sentence_pinyined_string", jsonWord.sentencePinyinString)
            put("saved_at", jsonWord.savedAt.time)
            // Study and due times are optional. Present Dates are stored as epoch milliseconds,
            // and null ones leave the column out.
            jsonWord.studiedAt?.let { put("studied_at", it.time) }
            jsonWord.dueAt?.let { put("due_at", it.time) }
            put("success_count", jsonWord.successCount)
            put("failure_count", jsonWord.failureCount)
            put("easiness", jsonWord.easiness)
            put("score", jsonWord.score)
            put("uuid", jsonWord.uuid)
            put("needs_sync", false)
            put("sentence_idx", jsonWord.sentenceIdx)
        }
    }
}
