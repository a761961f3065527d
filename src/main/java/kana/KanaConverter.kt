package kana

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
}
