/*
 * Turns a map into a Line, rejecting it when words is not a list and silently dropping word
 * entries that are not maps or fail WordEntry.fromMap.
 */
package org.pridara.duchinese.models

import com.fasterxml.jackson.annotation.JsonProperty

class Line(@param:JsonProperty("translation") val translation: String?, @param:JsonProperty("words") val words: List<WordEntry>?) {
    companion object {
        fun fromMap(data: Map<*, *>): Line? {
            val translation = data["translation"] as? String
            val wordsData = data["words"] as? List<*> ?: return null
            val words = wordsData.map { item -> (item as? Map<*, *>)?.let { WordEntry.fromMap(it) } }.filterNotNull()

            return Line(translation, words)
        }
    }
}
