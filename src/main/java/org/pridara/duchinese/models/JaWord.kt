/*
 * Holds one saved Japanese word together with its study record and the document and sentence it
 * came from, and adds dictionary, furigana, accent and romaji fields to the CoreWord base. The
 * constructor passes the shared fields to the base and keeps the five extra ones itself. The
 * reading maps and the kana form are worked out again from the stored furigana strings each time
 * they are read, and are not cached.
 */
package org.pridara.duchinese.models

import furigana.FuriganaDictSource
import kana.KanaConverter
import kotlinx.serialization.Serializable

@Serializable
class JaWord : CoreWord {

    val dictionaryId: String?
    val furigana: String?
    val sentenceFurigana: String?
    val accent: String?
    val sentenceRomaji: String?

    constructor(
        dbId: Int,
        text: String,
        transliteration: String,
        meaning: String?,
        jlptLevel: Int,
        sentence: String?,
        sentenceTranslit: String?,
        sentenceMeaning: String,

        savedAt: Long,
        studiedAt: Long?,
        dueAt: Long?,
        successCount: Int,
        failureCount: Int,
        easiness: Float,
        score: Int,

        documentId: String,
        documentTitle: String,
        sentenceIdx: String?,

        dictionaryId: String?,
        furigana: String?,
        sentenceFurigana: String?,
        accent: String?,
        sentenceRomaji: String?
    ) : super(
        dbId,
        text,
        transliteration,
        meaning,
        jlptLevel,
        sentenceTranslit,
        sentence,
        sentenceMeaning,
        savedAt, studiedAt, dueAt, successCount, failureCount, easiness, score,
        documentId, documentTitle, sentenceIdx
    ) {
        this.dictionaryId = dictionaryId
        this.furigana = furigana
        this.sentenceFurigana = sentenceFurigana
        this.accent = accent
        this.sentenceRomaji = sentenceRomaji
    }

    /**
     * Built fresh by FuriganaDictSource.parse on every access from the word-level furigana string.
     */
    val furiganaDict: MutableMap<String, String>
        get() = FuriganaDictSource.parse(furigana)

    val furiganaSentenceDict: MutableMap<String, String>
        get() = FuriganaDictSource.parse(sentenceFurigana)

    /**
     * Converts text using the word-level furigana map, not the sentence one.
     */
    val kana: String
        get() = KanaConverter.toKana(text, furiganaDict)

    /**
     * Falls back to an empty string when no sentence is stored.
     */
    override val primarySentence: String
        get() = sentence ?: ""

    override val primaryText: String
        get() = text

    override val secondaryText: String
        get() = ""
}
