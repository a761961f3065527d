package furigana

import app.content2.JsonMapper

/**
 * Reads a saved word's furigana: a JSON object mapping each kanji run of the text to its kana.
 */
object FuriganaDictSource {
    /** Null, empty or unreadable text gives an empty map. */
    fun parse(furigana: String?): MutableMap<String, String> {
        val result = mutableMapOf<String, String>()
        if (furigana.isNullOrEmpty()) return result
        val node = try { JsonMapper.getInstance().readTree(furigana) } catch (e: Exception) { return result }
        node.fields().forEach { (kanji, kana) -> result[kanji] = kana.asText() }
        return result
    }
}
