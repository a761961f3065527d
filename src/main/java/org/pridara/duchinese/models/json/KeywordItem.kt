/*
 * A serializable vocabulary keyword with hanzi, pinyin and meaning, or text with furigana. Every
 * field is nullable and defaults to null, so any key may be missing.
 */
package org.pridara.duchinese.models.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeywordItem (
    val meaning: String? = null,
    @SerialName("sc_hanzi") val scHanzi: String? = null,
    @SerialName("tc_hanzi") val tcHanzi: String? = null,
    val pinyin: String? = null,
    val hsk: Int? = null,
    val text: String? = null,
    val furigana: Map<String, String>? = null,
    val jlpt: Int? = null
)
