/*
 * Lets ViewModelProvider build WordViewModel with the word, script flag and services it was given.
 * Each create call makes a new instance from those same arguments.
 */
package app.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.reader.study.DictionaryLookup
import app.reader.study.PhrasePlayer
import app.reader.study.WordSessionState

class WordViewModelFactory(
    private val word: WordViewModel.DictWord,
    private val useTcHanzi: Boolean,
    private val dictService: DictionaryLookup,
    private val wordService: WordSessionState?,
    private val speechService: PhrasePlayer
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Also matches when the requested class is a supertype such as ViewModel; any unrelated
        // class gets IllegalArgumentException.
        if (modelClass.isAssignableFrom(WordViewModel::class.java)) {
            return WordViewModel(word, useTcHanzi, dictService, wordService, speechService) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
