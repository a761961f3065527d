package app.viewmodels

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.cache.WordRepository
import app.homescreen.MainTab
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

    private val currentTab = MutableStateFlow(MainTab.HOME)

    /** The tab last chosen in the tab bar. */
    val selectedTab: StateFlow<MainTab> = currentTab.asStateFlow()

    fun updateNewWordsBadge() {
        newWordsBadge.value = WordRepository.getInstance(appContext).remainingCount > 0
    }

    fun selectTab(tab: MainTab) {
        currentTab.value = tab
    }

    /** MainActivity binds on every resume: words may have come due while the app was away. */
    fun bind(activity: Activity) {
        updateNewWordsBadge()
    }

    object Factory {
        fun create(activity: Activity): ViewModelProvider.Factory = viewModelFactory {
            initializer { TabBarViewModel(activity.applicationContext) }
        }
    }
}
