/*
 * Builds JSON strings for a sentence's marquee words, with positions counted in characters of the
 * words' texts laid end to end. One maps positions or ranges to readings for words with kanji. The
 * other gives the start and length of a word's span, which also covers its lemma word when an
 * offset points to one.
 */
package app.text

import org.json.JSONArray
import org.json.JSONObject
import org.pridara.duchinese.models.marquee.BaseMarqueeWord
import org.pridara.duchinese.models.marquee.MarqueeWord2
import kotlin.math.max
import kotlin.math.min

internal fun List<BaseMarqueeWord>.buildAnnotationJson() : String? {
    val marqueeVersion2Words: MutableList<MarqueeWord2> = ArrayList()
    marqueeVersion2Words.addAll(this
        .filterIsInstance<MarqueeWord2>()
    )
    val index: MutableMap<String, String> = LinkedHashMap()
    var currentIndex = 0
    for (word in marqueeVersion2Words) {
        if (word.hasKanjiInText) {
            val parts = word.pinyin?.split(" ") ?: emptyList()
            // With one pinyin syllable per character, each character gets its own key, so a
            // two-character word at position 3 with "ni hao" gives keys "3" and "4"; otherwise a
            // range key such as "3-5" holds segmentReading, or an empty string.
            if (parts.size == word.text.length) {
                for ((partIndex, part) in parts.withIndex()) {
                    index["${currentIndex + partIndex}"] = part
                }
            } else {
                index["$currentIndex-${word.text.length + currentIndex - 1}"] = word.segmentReading ?: ""
            }
        }
        // Every kept word advances the position, even one without kanji, so later keys stay
        // aligned with the text.
        currentIndex += word.text.length
    }
    return JSONObject(index as Map<*, *>).toString()
}

internal fun List<BaseMarqueeWord>.wordOffsetsJson(
    wordIndex: Int,
    sentenceStartIndex: Int
) : String {
    fun empty() : String = JSONArray().toString()
    // wordIndex is absolute; subtracting sentenceStartIndex makes it an index into this list, and
    // any index outside the list yields an empty JSON array.
    val index = wordIndex - sentenceStartIndex
    if (index < 0 || index >= this.size) {
        return empty()
    }
    val lemmaOffset = (this[index] as? MarqueeWord2)?.lemmaOffset
    // lemmaOffset is relative to the word, so the span runs from the lower to the higher of the
    // two indices; index 4 with offset -2 covers words 2 to 4.
    val lemmaIndex = if (lemmaOffset == null) { index } else { index + lemmaOffset }
    val start = min(lemmaIndex, index)
    if (start < 0 || start >= this.size) {
        return empty()
    }
    // The start is the summed text length of all words before the span.
    val startCharacter = this.subList(0, start).map { it.text.length }.sum()
    val end = max(lemmaIndex, index)
    if (start < 0 || end >= this.size) {
        return empty()
    }
    val length =
        if (lemmaIndex == index) {
            this[start].text.length
        } else {
            (min(lemmaIndex, index)..max(lemmaIndex, index)).map {
                this[it].text.length
            }.sum()
        }
    val jsonArray = JSONArray()
    // The result is [start, length]; word lengths 1,2,1,2,1 with span 2..4 give [3, 4].
    jsonArray.put(startCharacter)
    jsonArray.put(length)
    return jsonArray.toString()
}
