/*
 * Holds a start and end pair that kotlinx serialization can encode; absent fields decode as zero,
 * and toRange copies both into a Range.
 */
package org.pridara.duchinese.models

import kotlinx.serialization.Serializable
import org.pridara.duchinese.util.Range

@Serializable
data class SerializableRange(
    val start: Int = 0,
    val end: Int = 0
) {
    fun toRange(): Range = Range(start, end)
}
