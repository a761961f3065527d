/*
 * Backs the read screen by adding two things to PageSectionViewModel's paged fetching: a
 * Compose-observable list of continue-studying items and a searching flag. On construction it
 * loads the list once and starts three collectors in viewModelScope. Session events and
 * user-change notifications reload the list. Read-lesson notifications also refresh the service
 * and trigger a refreshing fetch. Each collector's Job is kept in a field so it is cancelled
 * before being relaunched and again in onCleared.
 */
package app.viewmodels

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import app.downloads.DownloadManager
import app.downloads.ReaderUserLessonService
import app.notifications.Notification2
import app.notifications.NotificationCenter
import app.reader.study.ContinueStudyingDataSource
import app.reader.study.ContinueStudyingService
import app.study.ContinueStudyingViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.pridara.duchinese.services.lessons.ReadContentCachedFetchService
import reader.paging.SectionFetcher

class ReadViewModel(
    context: Context,
    userLessonService: DownloadManager,
    fetchService: SectionFetcher,
    private val continueStudyingService: ContinueStudyingDataSource
) : PageSectionViewModel(context, fetchService, userLessonService) {
    companion object Factory {
        /**
         * Wires the default dependencies: the shared lesson service, a cached fetch service on the
         * READ endpoint, and the continue-studying service.
         */
        fun create(context: Context): ReadViewModel {
            return ReadViewModel(
                context,
                ReaderUserLessonService.getInstance(context),
                ReadContentCachedFetchService(context, ReadContentCachedFetchService.Endpoint.READ),
                ContinueStudyingService.obtain(context)
            )
        }
    }

    private val searching = mutableStateOf(false)

    private var userLessonsChangedJob: Job? = null
    private var continueStudyingSessionChangedJob: Job? = null
    private var userChangedJob: Job? = null

    private val _continueStudyingViewModels = mutableStateOf(emptyList<ContinueStudyingViewModel>())
    val continueStudyingViewModels: List<ContinueStudyingViewModel> get() = _continueStudyingViewModels.value
    val isSearching: Boolean get() = searching.value

    init {
        loadContinueStudying()
        watchReadLessons()
        observeSessionChanges()
        watchUserChanges()
    }

    /**
     * Every call launches an independent coroutine, so overlapping reloads can finish in any order
     * and the last one to finish sets the list. Any exception empties the list instead of keeping
     * stale items.
     */
    private fun loadContinueStudying() {
        viewModelScope.launch {
            try {
                val continueStudyingItems = continueStudyingService.getContinueStudyingItems()

                val viewModels = continueStudyingItems.map { ContinueStudyingViewModel(it) }

                setContinueStudyingViewModels(viewModels)
            } catch (e: Exception) {
                setContinueStudyingViewModels(emptyList())
            }
        }
    }

    private fun observeSessionChanges() {
        continueStudyingSessionChangedJob?.cancel()
        continueStudyingSessionChangedJob = viewModelScope.launch {
            continueStudyingService.getSessionEvents()
                .catch { } // Ignore errors
                .collect {
                    loadContinueStudying()
                }
        }
    }

    private fun watchReadLessons() {
        userLessonsChangedJob?.cancel()
        userLessonsChangedJob = viewModelScope.launch {
            NotificationCenter.events
                .filter { it is Notification2.ReadLessonChanged }
                .collect {
                    continueStudyingService.refresh()
                    loadContinueStudying()
                    // While a fetch is already in progress the page refetch is skipped, but the
                    // continue-studying list is still reloaded above.
                    if (!loading.value) {
                        fetch(refreshing = true)
                    }
                }
        }
    }

    private fun watchUserChanges() {
        userChangedJob?.cancel()
        userChangedJob = viewModelScope.launch {
            NotificationCenter.events
                .filter { it is Notification2.UserChanged }
                .collect { loadContinueStudying() }
        }
    }

    /**
     * Removes the session through the service, then filters it out locally by sessionId so the UI
     * updates without waiting for a reload. Every entry with that sessionId is dropped.
     */
    fun removeContinueStudyingItem(viewModel: ContinueStudyingViewModel) {
        continueStudyingService.removeSession(viewModel.sessionId)

        val list = continueStudyingViewModels.filter {
            it.sessionId != viewModel.sessionId
        }
        setContinueStudyingViewModels(list)
    }

    fun setContinueStudyingViewModels(value: List<ContinueStudyingViewModel>) {
        _continueStudyingViewModels.value = value
    }

    fun setSearching(value: Boolean) {
        searching.value = value
    }

    fun stopSearching() {
        setSearching(false)
    }

    suspend fun refresh() {
        refreshAsync()
    }

    fun refreshIfStale() {
        // Both sides are in seconds. For example, a fetch 299 s ago is kept, while one 300 s ago
        // triggers a new fetch and a list reload. A lastFetchTime of 0 is treated as never
        // fetched.
        val diff = System.currentTimeMillis() / 1000 - lastFetchTime
        val shouldUpdate = !loading.value && (lastFetchTime == 0L || diff >= 300)
        if (shouldUpdate) {
            fetch()
            loadContinueStudying()
        }
    }

    override fun onCleared() {
        super.onCleared()
        userLessonsChangedJob?.cancel()
        continueStudyingSessionChangedJob?.cancel()
        userChangedJob?.cancel()
    }
}
