/*
 * Keeps the section list for a paged screen and exposes loading, refreshing and sections as state
 * flows. Each fetch goes through the fetcher. A response the fetcher returns at once can be shown
 * first, and the callback result replaces it later. Lessons in every response are marked through
 * the download manager. A collector started at construction reacts to app notifications: bookmark
 * and read changes re-mark the current sections, server document changes refetch, and subscription
 * or user changes clear everything before refetching.
 */
package app.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.downloads.DownloadManager
import app.downloads.LessonFilterMode
import app.downloads.NoOpUserLessonService
import app.notifications.Notification2
import app.notifications.NotificationCenter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import reader.paging.SectionFetcher
import tracking.SectionTrackingService
import tracking.SectionTrackingServiceImpl

open class PageSectionViewModel(
    private val context: Context,
    private val fetchService: SectionFetcher,
    private val userLessonService: DownloadManager = NoOpUserLessonService(),
    private val sectionTrackingService: SectionTrackingService = SectionTrackingServiceImpl(context),
    fetchImmediately: Boolean = true,
) : ViewModel() {
    /**
     * Set in whole seconds since the epoch on each successful callback, so it stays 0 until the
     * first success.
     */
    var lastFetchTime: Long = 0
        private set
    private var hasMore: Boolean = false
    /**
     * Kept so that a repeated watchLessonUpdates call cancels the old collector instead of
     * handling each event twice.
     */
    private var lessonUpdateJob: Job? = null

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()
    private val _sections = MutableStateFlow<List<SectionItem>>(emptyList())
    val sections: StateFlow<List<SectionItem>> = _sections.asStateFlow()

    /**
     * The notification collector starts even when fetchImmediately is false.
     */
    init {
        if (fetchImmediately) {
            fetch()
        }
        watchLessonUpdates()
    }

    /**
     * Clears fetcher and tracking state before a refreshing fetch, so no locally returned response
     * is shown during the reload.
     */
    private fun reset() {
        _sections.value = emptyList()
        fetchService.clear()
        sectionTrackingService.clear()
        fetch(refreshing = true)
    }

    fun watchLessonUpdates() {
        lessonUpdateJob?.cancel()
        lessonUpdateJob = viewModelScope.launch {
            NotificationCenter.events.collect { event ->
                when (event) {
                    is Notification2.BookmarkedChanged -> markSections(LessonFilterMode.BOOKMARKED)
                    is Notification2.ReadLessonChanged -> markSections(LessonFilterMode.READ)
                    is Notification2.DownloadLesson -> markSections(LessonFilterMode.DOWNLOAD)
                    is Notification2.ServerDocumentsChanged -> fetch(refreshing = true)
                    is Notification2.SubscriptionChanged, is Notification2.UserChanged -> reset()
                    else -> Unit
                }
            }
        }
    }

    /**
     * DOWNLOAD returns at once, so DownloadLesson notifications leave the sections untouched.
     * Other modes mark every studiable across all sections, then re-attach and refresh each
     * section.
     */
    fun markSections(mode: LessonFilterMode) {
        if (mode == LessonFilterMode.DOWNLOAD) return
        val cards = sections.value.flatMap(SectionItem::getStudiables)
        userLessonService.markLessons(cards, mode)
        sections.value.forEach { section ->
            section.onAttached()
            section.refresh()
        }
        _sections.value = _sections.value.toList()
    }

    /**
     * Sets both flags from refreshing. For a plain fetch this sets loading to false, and the flag
     * turns true only if no local response comes back.
     */
    fun fetch(parameters: Map<String, String> = emptyMap(), refreshing: Boolean = false, onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            _loading.value = refreshing
            _refreshing.value = refreshing
            // The callback sets the flags back to false and runs onComplete whether the fetch
            // succeeds or fails. On failure the current sections stay as they are.
            val local = fetchService.fetchSection(parameters) { result ->
                result.onSuccess { response ->
                    lastFetchTime = System.currentTimeMillis() / 1000
                    hasMore = response.isSubscribed
                    userLessonService.markLessons(response.extractLessonDocuments(), LessonFilterMode.ALL)
                                        _sections.value = response.sections.map { SectionItem.createSectionItem(context, it) }
                }.onFailure {
                    onFetchFailed()
                }
                _loading.value = false
                _refreshing.value = false
                onComplete?.invoke()
            }
            // A local response is shown only for non-refreshing fetches. For example, reset passes
            // refreshing = true, so the screen stays empty and loading until the callback runs.
            if (local != null && !refreshing) {
                userLessonService.markLessons(local.extractLessonDocuments(), LessonFilterMode.ALL)
                _sections.value = local.sections.map { SectionItem.createSectionItem(context, it) }
            } else {
                _loading.value = true
            }
        }
    }

    private fun onFetchFailed() {
        // Nothing to do; the current sections stay as they are.
    }

    /**
     * Returns once fetch has launched its coroutine, not when the fetch completes.
     */
    suspend fun refreshAsync(parameters: Map<String, String> = emptyMap()) {
        sectionTrackingService.clear()
        NotificationCenter.post(Notification2.NeedSync)
        fetch(parameters, refreshing = true, onComplete = {})
    }

    override fun onCleared() {
        super.onCleared()
        lessonUpdateJob?.cancel()
    }
}
