/*
 * Holds a dictionary entry for display, with the preferred script's hanzi as primary.
 */
package app.study

import app.cache.DictionaryLookup

data class DictionaryEntryViewModel(
    val primaryHanzi: String,
    val secondaryHanzi: String,
    val pinyin: String,
    val meanings: List<String>,
    val classifiers: String
) {
    /**
     * With useTcHanzi true, traditional is primary; !! throws if the needed form is null, and the
     * meaning is split twice into meanings and classifiers.
     */
    constructor(entry: DictionaryLookup.WordEntry, useTcHanzi: Boolean) : this(
        primaryHanzi = (if (useTcHanzi) entry.traditional else entry.simplified)!!,
        secondaryHanzi = (if (useTcHanzi) entry.simplified else entry.traditional)!!,
        pinyin = entry.pinyin,
        meanings = splitMeaning(entry.meaning).first,
        classifiers = splitMeaning(entry.meaning).second
    )
}
