/*
 * A section page for a subpage whose lesson list follows a FilterViewModel. The base class is told
 * not to fetch, so init makes the first fetch with the filters' current queryParams and only then
 * starts the bindings. Two snapshotFlow watchers, one for the selected filters and one for the
 * hide-read setting, skip their starting value, wait out 300 ms of quiet and then fetch again with
 * rebuilt params. The factory gives each subpage type a cached fetch service for its own endpoint.
 */
package app.viewmodels

import android.content.Context
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.downloads.DownloadManager
import app.downloads.ReaderUserLessonService
import app.study.FilterViewModel
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.pridara.duchinese.models.SubpageType
import org.pridara.duchinese.services.lessons.ReadContentCachedFetchService
import reader.paging.SectionFetcher

class SubpageViewModel(context: Context,
                       val subpageType: SubpageType,
                       val filtersViewModel: FilterViewModel,
                       fetchService: SectionFetcher,
                       userLessonService: DownloadManager,
): PageSectionViewModel(context, fetchService, userLessonService, fetchImmediately = false) {
    companion object {
        /**
         * The factory ignores modelClass and always builds a SubpageViewModel, hence the unchecked
         * cast.
         */
        fun createSubpageViewModelFactory(context: Context, subpageType: SubpageType, filtersViewModel: FilterViewModel): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    val fetchService = ReadContentCachedFetchService(context, subpageType.fetchEndpoint)
                    val userLessonService = ReaderUserLessonService.getInstance(context)
                    return SubpageViewModel(context, subpageType, filtersViewModel, fetchService, userLessonService) as T
                }
            }
        }
    }

    init {
        // This runs before the bindings, and the drop(1) calls skip the value present when they
        // subscribe, so the starting state is fetched only once.
        fetch(filtersViewModel.queryParams)
        setupBindings()
    }

    private fun applyFilterParams(filterParams: Map<String, String>) {
        fetch(filterParams, true)
    }

    private fun setupBindings() {
        // Re-fetch when the selected filters or the hide-read setting change
        viewModelScope.launch {
            // Only the selected filters are compared, so changes that leave the selection the same
            // trigger nothing; choosing two filters 100 ms apart makes one fetch, 300 ms after the
            // second.
            snapshotFlow { filtersViewModel.getFilters() }
                .drop(1)
                .map { filters -> filters.filter { it.isSelected } }
                .distinctUntilChanged()
                .debounce(300)
                .collect { applyFilterParams(filtersViewModel.buildQueryParams(it)) }
        }
        // The hide-read setting has its own stream with no distinctUntilChanged; only the debounce
        // merges quick toggles.
        viewModelScope.launch {
            snapshotFlow { filtersViewModel.getHideReadLessons() }
                .drop(1)
                .debounce(300)
                .collect { applyFilterParams(filtersViewModel.buildQueryParams(hideReadLessons = it)) }
        }
    }

    suspend fun loadFilteredItems() {
        // Reloads with the filters' current queryParams and suspends until refreshAsync returns.
        refreshAsync(filtersViewModel.queryParams)
    }
}
