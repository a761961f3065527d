/*
 * Holds one dictionary entry's text fields, its core-word level and optional form names.
 */
package org.pridara.duchinese.ui.views.marquee

import org.pridara.duchinese.models.CoreWord

data class DictionaryData(
    val lemma: String,
    val transliteration: String,
    val meaning: String,
    val level: CoreWord.Level,
    val formNames: List<String>?
)
