/*
 * Builds WordsTabViewModel instances for the ViewModel provider, handing each one the same session
 * state and goal holder that the factory was given.
 */
package app.study

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.reader.study.IntHolder
import app.reader.study.WordSessionState

class WordsTabViewModelFactory(
    private val wordService: WordSessionState,
    private val user: IntHolder
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This passes for WordsTabViewModel or any of its supertypes, such as ViewModel; any other
        // class throws.
        if (!modelClass.isAssignableFrom(WordsTabViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }

        return WordsTabViewModel(
            wordStore = wordService,
            user = user
        ) as T
    }
}
