package app.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import app.cache.WordRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The main screen's view model. It outlives tab switches, so the Read tab's view models live here
 * and the tab keeps its sections, continue-studying cards and search when the user comes back.
 */
class TabBarViewModel(context: Context) : ViewModel() {
    private val appContext = context.applicationContext

    val readViewModel: ReadViewModel by lazy { ReadViewModel.create(appContext) }
    val searchViewModel: SearchViewModel by lazy { SearchViewModel.createSearchViewModel(appContext) }

    private val newWordsBadge = MutableStateFlow(false)

    /** The Flashcards tab's "新" badge: saved words are due for review. */
    val showNewWordsBadge: StateFlow<Boolean> = newWordsBadge.asStateFlow()

    fun updateNewWordsBadge() {
        newWordsBadge.value = WordRepository.getInstance(appContext).remainingCount > 0
    }
}
