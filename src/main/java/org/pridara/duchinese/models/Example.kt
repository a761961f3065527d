/*
 * Builds an Example from a loosely typed map by handing each line map to Line.fromMap; Jackson can
 * instead use the annotated constructor.
 */
package org.pridara.duchinese.models

import com.fasterxml.jackson.annotation.JsonProperty

class Example(@param:JsonProperty("lines") val lines: List<Line>?, @param:JsonProperty("type") val type: ExampleType?, @param:JsonProperty("ordinal") val ordinal: Int?) {
    companion object {
        fun fromMap(data: Map<*, *>): Example? {
            val typeString = data["type"] as? String
            val type = ExampleType.fromString(typeString)
            // Only a Double ordinal is read, so 3.0 becomes 3 and an Int gives null.
            val ordinal = (data["ordinal"] as? Double)?.toInt()
            val linesData = data["lines"] as? List<*> ?: return null
            val lines = linesData.map { item -> (item as? Map<*, *>)?.let { Line.fromMap(it) } }.filterNotNull()

            return Example(lines, type, ordinal)
        }
    }
}
