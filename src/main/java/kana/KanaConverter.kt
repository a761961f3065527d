package kana

import android.icu.text.Transliterator
import textlayout.LexicalPart

/**
 * Writes a Japanese text in kana, using a furigana map from kanji runs to their readings.
 */
object KanaConverter {
    /** Each kanji run found in the map is replaced by its reading, longest runs first. */
    fun toKana(text: String, furiganaDict: Map<String, String>): String {
        var result = text
        furiganaDict.keys.sortedByDescending { it.length }.forEach { kanji ->
            result = result.replace(kanji, furiganaDict.getValue(kanji))
        }
        return result
    }

    /** The text as read: kanji runs in kana. */
    fun furiganaText(text: String, furiganaDict: Map<String, String>?): String =
        toKana(text, furiganaDict ?: emptyMap())

    /** The text cut into kanji runs of the map (reading: their kana) and single other chars (no reading). */
    fun furiganaSegments(text: String, furiganaDict: Map<String, String>?): List<LexicalPart> {
        val kanjiRuns = (furiganaDict ?: emptyMap()).keys.filter { it.isNotEmpty() }.sortedByDescending { it.length }
        val parts = ArrayList<LexicalPart>()
        var i = 0
        while (i < text.length) {
            val run = kanjiRuns.firstOrNull { text.startsWith(it, i) }
            parts.add(LexicalPart().apply {
                this.text = run ?: text[i].toString()
                reading = run?.let { furiganaDict!!.getValue(it) }
            })
            i += run?.length ?: 1
        }
        return parts
    }

    /**
     * The text's kana parts with their romaji as reading; a non-empty override gives one part.
     * Words neither meant nor uttered get no readings.
     */
    fun romanizedSegments(
        hasMeaning: Boolean, isUttered: Boolean, furiganaDict: Map<String, String>?, text: String,
        textRomajiOverride: String?, lemmaRomajiOverride: String?
    ): List<LexicalPart> {
        val override = textRomajiOverride?.takeIf { it.isNotEmpty() } ?: lemmaRomajiOverride?.takeIf { it.isNotEmpty() }
        return romanized(hasMeaning || isUttered, text, furiganaDict, override)
    }

    fun romanizedLemmaSegments(
        hasMeaning: Boolean, isUttered: Boolean, lemma: String, furiganaDict: Map<String, String>?,
        lemmaRomajiOverride: String?
    ): List<LexicalPart> = romanized(hasMeaning || isUttered, lemma, furiganaDict, lemmaRomajiOverride?.takeIf { it.isNotEmpty() })

    private fun romanized(withReading: Boolean, text: String, furiganaDict: Map<String, String>?, override: String?): List<LexicalPart> {
        if (override != null) {
            return listOf(LexicalPart().apply {
                this.text = furiganaText(text, furiganaDict)
                reading = if (withReading) toRomaji(override) else null
            })
        }
        return furiganaSegments(text, furiganaDict).map { part ->
            LexicalPart().apply {
                this.text = part.reading ?: part.text
                reading = if (withReading) toRomaji(this.text) else null
            }
        }
    }

    /** Hepburn romaji of hiragana and katakana; other chars stay. */
    fun toRomaji(kana: String): String = Transliterator.getInstance("Hiragana-Latin; Katakana-Latin").transliterate(kana)
}
