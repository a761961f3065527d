/*
 * Parses one word of a line from a map; only a missing or non-string hanzi rejects the entry,
 * while pinyin and highlighted may stay null.
 */
package org.pridara.duchinese.models

import com.fasterxml.jackson.annotation.JsonProperty

class WordEntry(@param:JsonProperty("hanzi") val hanzi: String, @param:JsonProperty("pinyin") val pinyin: String?, @param:JsonProperty("tc_hanzi") val tcHanzi: String, @param:JsonProperty("highlighted") val isHighlighted: Boolean?) {

    companion object {
        // Falls back to the simplified hanzi when no traditional form is given
        fun fromMap(data: Map<*, *>): WordEntry? {
            val hanzi = (data["hanzi"] as? String) ?: return null
            val pinyin = data["pinyin"] as? String
            val tcHanzi = (data["tc_hanzi"] as? String) ?: hanzi
            // Non-Boolean highlighted values, even the string "true", become null.
            val highlighted = data["highlighted"] as? Boolean

            return WordEntry(hanzi, pinyin, tcHanzi, highlighted)
        }
    }
}
