package app.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel

/**
 * The main screen's view model. It outlives tab switches, so the Read tab's view models live here
 * and the tab keeps its sections, continue-studying cards and search when the user comes back.
 */
class TabBarViewModel(context: Context) : ViewModel() {
    private val appContext = context.applicationContext

    val readViewModel: ReadViewModel by lazy { ReadViewModel.create(appContext) }
    val searchViewModel: SearchViewModel by lazy { SearchViewModel.createSearchViewModel(appContext) }
}
