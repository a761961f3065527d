/*
 * Declares a callback-based dictionary lookup that reports matching entries for a word, or for
 * each of its characters.
 */
package app.reader.study

import app.study.DictionaryEntryViewModel
import app.study.WordViewModel

/**
 * Interface for dictionary lookup functionality
 */
interface DictionaryLookup {
    fun lookup(word: WordViewModel.DictWord?, forChars: Boolean, onResult: (List<DictionaryEntryViewModel>) -> Unit)
}
