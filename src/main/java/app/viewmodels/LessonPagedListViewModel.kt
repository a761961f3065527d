package app.viewmodels

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import app.content2.Source
import app.downloads.DownloadManager
import app.net.ApiClient
import app.notifications.Notification2
import app.notifications.NotificationCenter
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import reader.paging.PagedDocumentSource
import reader.paging.ReaderPagedDocumentListService

/**
 * ViewModel that manages a long, paged list of lessons that come from
 * the API, such as the content of a list.
 */
open class LessonPagedListViewModel(
    context: Context,
    title: String,
    sectionName: String,
    private val source: Source,
    userLessonService: DownloadManager,
    shouldAutoFetch: Boolean = false,
    private val initialUrlPath: String,
    initialParams: Map<String, Any> = emptyMap(),
) : LessonListViewModel2(title, sectionName, source, userLessonService) {

    // Dependencies
    private val documentSource: PagedDocumentSource = ReaderPagedDocumentListService(
        context,
        ApiClient.baseUrl
    )

    // Internal state
    private val nextPageKeyState = mutableStateOf<String?>(null)
    private var fetchJob: Job? = null
    private var nextPageJob: Job? = null
    private var fetchParams: Map<String, Any> = initialParams

    // Helper function
    private fun Map<String, Any>.toStringMap(): Map<String, String> = mapValues { (_, value) -> value.toString() }
    fun hasError() = state is LessonListState.Error
    fun resetError(resetBack: Boolean) {
        // With resetBack the error state stays in place.
        if(resetBack) return
        if(state is LessonListState.Error) state = LessonListState.Content(listOf())
    }

    // Error
    val errorMessage               get() = (state as? LessonListState.Error)?.message ?: ""
    private fun showError(error: Throwable) {
        // Cancelling a superseded fetch must not surface as an error. The match is on message text
        // only.
        if (error.message?.contains("cancelled", ignoreCase = true) == true) return
        state = LessonListState.Error(error.message ?: "Unknown error")
    }

    // Pagination
    val totalCount: Int get() = (state as? LessonListState.Content)?.resultCount ?: 0
    /**
     * Ignored unless the state is Content, so it is called after showDocuments.
     */
    private fun setTotalCount(value: Int)           { (state as? LessonListState.Content)?.let { state = it.copy(resultCount = value) } }
    val nextPageKey: String? get() = nextPageKeyState.value
    private fun setNextPageKey(value: String?)      {  this.nextPageKeyState.value = value }
    /**
     * There are more pages while the total exceeds the loaded items, e.g. total 50 with 20 loaded.
     * Outside Content the total is 0, so this is false.
     */
    private fun hasMorePages(): Boolean               = totalCount > items.size

    init {
        watchSubscriptionChanges()
        if (shouldAutoFetch) fetch(initialParams)
    }

    /**
     * Re-fetches content when the subscription state changes.
     */
    private fun watchSubscriptionChanges() {
        viewModelScope.launch {
            NotificationCenter.events.collect { notification ->
                if(notification is Notification2.SubscriptionChanged) fetch(fetchParams)
            }
        }
    }

    /**
     * Fetches content from the remote servers and populates the list.
     */
    fun fetch(additionalParams: Map<String, Any>) {
        // Only the latest call's results may reach the list.
        fetchJob?.cancel()
        nextPageJob?.cancel()
        // Kept so a subscription change re-fetches with the same parameters.
        fetchParams = additionalParams
        // A new list starts with no page key.
        setNextPageKey(null)
        fetchJob = viewModelScope.launch {
            state = LessonListState.Loading
            val body = additionalParams.toStringMap()
            try {
                documentSource
                    .fetch(initialUrlPath, false, body)
                    .catch { showError(it) }
                    .collect { documents ->
                        showDocuments(ArrayList(documents), false)
                        setTotalCount(documentSource.totalCount)
                    }
            } finally {
                // Reset only if this job is still the current one and nothing replaced Loading. A
                // cancelled older fetch must not clear a newer fetch's spinner, and a flow that
                // ends without emitting would otherwise stay on Loading.
                if(fetchJob == coroutineContext[Job] && state is LessonListState.Loading) {
                    state = LessonListState.Content(listOf())
                }
            }
        }
    }

    /** Fetch the next page when user approaches the end of the list. */
    fun getNextPage(additionalParams: Map<String, Any> = emptyMap()) {
        if ((!hasMorePages())) return
        // The key holds the identifier of the last item a page was requested after, so the same
        // page is not requested twice.
        if(nextPageKey == items.lastOrNull()?.getIdentifier()) return
        if(items.isEmpty() || isBusy()) return
        setNextPageKey(items.lastOrNull()?.getIdentifier())
        // Later subscription-triggered re-fetches keep the list's own parameters, plus these.
        fetchParams = fetchParams + additionalParams
        nextPageJob = viewModelScope.launch {
            if(state is LessonListState.Content) state = (state as LessonListState.Content).copy(isLoadingMore = true)
            val body = additionalParams.toStringMap()
            try {
                documentSource
                    .fetch(null, true, body)
                    .catch { showError(it) }
                    .collect { documents ->
                        showDocuments(ArrayList(documents), true)
                        // The flow stays open after its answer, so the answer ends the loading.
                        (state as? LessonListState.Content)?.let { state = it.copy(isLoadingMore = false) }
                    }
            } finally {
                // Clears the flag if the flow fails or is cancelled.
                when(val s = state) {
                    is LessonListState.Content -> if(s.isLoadingMore) state = s.copy(isLoadingMore = false)
                    else -> {}
                }
            }
        }
    }

}
