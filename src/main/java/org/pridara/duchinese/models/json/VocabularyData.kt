/*
 * Holds vocabulary, grammar and name lists decoded with kotlinx.serialization; absent lists decode
 * as empty, and the JSON key vocabulary fills keywords.
 */
package org.pridara.duchinese.models.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VocabularyData(
    @SerialName("vocabulary")
    val keywords: List<KeywordItem> = emptyList(),

    val grammar: List<GrammarItem> = emptyList(),

    val names: List<KeywordItem> = emptyList()
)

/**
 * Picks the preferred script's hanzi and falls back to the other when it is null; if both are
 * null, the result is null.
 */
fun KeywordItem.hanzi(useTraditional: Boolean) =
    if (useTraditional) tcHanzi ?: scHanzi
    else scHanzi ?: tcHanzi
