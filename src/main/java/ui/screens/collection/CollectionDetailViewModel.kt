/*
 * Drives a screen showing one collection of lessons. It resolves the collection from a passed
 * ItemModel, or by identifier through a DownloadManager lookup and then a LessonRepository stream.
 * It then loads the lessons from the offline store or an immediate fetch, and requests them from
 * the repository again. Every result goes into one MutableStateFlow of CollectionDetailState that
 * the UI reads through uiState, and the read set, progress, bookmark flag and download state are
 * re-derived after each load. A coroutine started at construction listens to NotificationCenter
 * events, and the navigation methods save lesson lists to SessionStore before handing a child
 * ItemModel to the NavController.
 */
package ui.screens.collection

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import app.content.LessonRepository
import app.content.Resource
import app.content2.Analytics
import app.content2.MediaCache
import app.content2.Source
import app.downloads.DownloadManager
import app.downloads.DownloadState
import app.downloads.LessonFilterMode
import app.navigation.navigateToLessonDetail
import app.navigation2.navigateToMarquee
import app.study.LessonProgressViewModel
import db.itemName
import levels.CollectionLevelMapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import listen.navigateToListen
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.SerializableDocumentOpenSettings
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.Content
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.json.ReadingList
import org.pridara.duchinese.services.storage.SessionStore
import app.notifications.NotificationCenter
import app.notifications.Notification2

/**
 * initialItemModel takes precedence over collectionId when both are given. context is only used to
 * look up the MediaCache, so a null context leaves download completeness unknown.
 */
class CollectionDetailViewModel(
    private val userLessonService: DownloadManager,
    private val contentFetchService: LessonRepository,
    initialItemModel: ItemModel?,
    private val collectionId: String?,
    context: Context?,
) : ViewModel() {
    /**
     * Every change goes through update with copy, so coroutines that finish in any order each
     * modify the latest snapshot rather than overwrite each other's fields.
     */
    private val state = MutableStateFlow(CollectionDetailState())
    val uiState: StateFlow<CollectionDetailState> = state.asStateFlow()

    /**
     * Kept so watchLessonUpdates can cancel an earlier collector before starting a new one, and so
     * onCleared can stop it.
     */
    private var watchJob: Job? = null
    /**
     * Mirrors the updatesSuppressed field in the state; only the NoSpaceLeft handler sets it, and
     * only resumeDownloadUpdates clears it.
     */
    private var updatesSuppressed = false

    /**
     * Stays null when no context was supplied, and areAllLessonsDownloaded then returns false for
     * any collection.
     */
    private val mediaCache = context?.let { MediaCache.getInstance(it) }

    /**
     * Loading starts before the notification collector; both launch in viewModelScope, so the
     * constructor returns without waiting for either.
     */
    init {
        when {
            initialItemModel != null -> setItemModel(initialItemModel)
            collectionId != null -> fetchCollection(collectionId)
            else -> {
                state.update {
                    it.copy(
                        isLoadingCollection = false,
                        errorMessage = "No collection or ID provided"
                    )
                }
            }
        }
        watchLessonUpdates()
    }

    /**
     * Returns null until setItemModel has published a collection.
     */
    fun getCurrentItemModel() = state.value.itemModel

    /**
     * The flag is kept both privately and in the UI state, so the handler can test it without
     * reading the flow.
     */
    private fun suppressDownloadUpdates() {
        updatesSuppressed = true
        state.update { it.copy(updatesSuppressed = true) }
    }

    /**
     * Public so the UI can re-enable download updates after a NoSpaceLeft event suppressed them.
     */
    fun resumeDownloadUpdates() {
        updatesSuppressed = false
        state.update { it.copy(updatesSuppressed = false) }

    }

    private fun setItemModel(itemModel: ItemModel) {
        viewModelScope.launch {
            // Only CRCollection items are accepted; any other item ends loading with an error and
            // no lessons are requested.
            val collection = itemModel.item as? CRCollection ?: run {
                state.update {
                    it.copy(
                        isLoadingCollection = false,
                        errorMessage = "Invalid item model type"
                    )
                }
                return@launch
            }

            // The download state is computed with an empty lesson list because lessons are not
            // loaded yet; updateDownloadStatus replaces it once they arrive.
            val downloadState = userLessonService.getCollectionDownloadState(collection, emptyList())
            // The favourite flag is only raised here, never cleared, and it is written onto the
            // collection object itself.
            if (userLessonService.isBookmarked(collection)) collection.isFavorite = true

            state.update {
                it.copy(
                    isLoadingCollection = false,
                    errorMessage = null,
                    itemModel = itemModel,
                    collection = collection,
                    downloadState = downloadState,
                    isBookmarked = collection.isFavorite,
                    title = collection.title,
                    description = collection.description,
                    source = itemModel.source ?: Source.UNKNOWN
                )
            }

            // This runs only after the collection is in state, because loadLessonsFromCache reads
            // state.value.collection and returns early when it is null.
            loadLessonsFromCache()
        }
    }

    private fun fetchCollection(id: String) {
        viewModelScope.launch {
            try {
                state.update { it.copy(isLoadingCollection = true) }
                // A locally known collection skips the repository stream entirely.
                val cached = userLessonService.findCollection(id)
                if (cached != null) {
                    val fakeItemModel = ItemModel(
                        item = cached,
                        type = ItemModel.ItemType.COLLECTION,
                        collectionType = cached.type,
                        source = Source.UNKNOWN
                    )
                    // setItemModel launches its own coroutine, and the return ends this one so the
                    // repository is not also queried.
                    setItemModel(fakeItemModel)
                    return@launch
                }

                // Each Success emission re-runs setItemModel, so a stream that emits twice loads
                // lessons twice; Loading emissions change nothing, so isLoadingCollection stays
                // true until a Success or an Error arrives.
                contentFetchService.loadCollection(id).collect { resource ->
                    when (resource) {
                        is Resource.Success -> {
                            val collection = resource.data
                            val fakeItemModel = ItemModel(
                                item = collection,
                                type = ItemModel.ItemType.COLLECTION,
                                collectionType = collection.type,
                                source = Source.UNKNOWN
                            )
                            setItemModel(fakeItemModel)
                        }
                        is Resource.Error -> {
                            state.update {
                                it.copy(
                                    isLoadingCollection = false,
                                    errorMessage = resource.message
                                )
                            }
                        }
                        is Resource.Loading -> {}
                    }
                }
            } catch (e: Exception) {
                // An exception from the lookup or from the stream ends loading, with fixed
                // fallback text when the exception has no message.
                state.update {
                    it.copy(
                        isLoadingCollection = false,
                        errorMessage = e.message ?: "Failed to load course"
                    )
                }
            }
        }
    }

    private fun fetchLessons() {
        // The collection is captured before launching, so fetched lessons are stored against this
        // collection even if state changes meanwhile.
        val collection = state.value.collection ?: return
        viewModelScope.launch {
            // Chooses which spinner to show: with no lessons yet, only the lesson list spins; if
            // lessons are already shown from cache, isLoadingCollection is raised instead.
            if (state.value.collection != null && state.value.lessons.isEmpty()) {
                state.update { it.copy(isLoadingLessons = true) }
            } else {
                state.update { it.copy(isLoadingCollection = true) }
            }
            
            contentFetchService.loadLessons(collection).collect { resource ->
                when (resource) {
                    is Resource.Success -> {
                        val lessons = resource.data
                        // Fetched lessons are written back through the repository before they are
                        // published.
                        contentFetchService.storeLessons(collection, lessons)
                        state.update {
                            it.copy(
                                isLoadingCollection = false,
                                isLoadingLessons = false,
                                errorMessage = null,
                                lessons = lessons
                            )
                        }

                        // Only collections marked for offline use compare the new lesson set
                        // against the stored one.
                        if (userLessonService.isAvailableOffline(collection)) {
                            updateDownloadedLessonsIfNeeded(lessons)
                        }
                        // Both derived views are recomputed from the lesson list that was just
                        // published.
                        updateReadLessons()
                        updateDownloadStatus()
                    }
                    is Resource.Error -> {
                        state.update {
                            it.copy(
                                isLoadingCollection = false,
                                isLoadingLessons = false,
                                errorMessage = resource.message
                            )
                        }
                    }
                    is Resource.Loading -> {}
                }
            }
        }
    }

    private fun loadLessonsFromCache() {
        val collection = state.value.collection ?: return
        viewModelScope.launch {
            try {
                state.update { it.copy(isLoadingLessons = true) }
                // Offline collections read the stored lessons; others use a one-shot load, where
                // an Error starts fetchLessons and yields an empty list.
                val cachedLessons = if (userLessonService.isAvailableOffline(collection)) {
                    userLessonService.getCollectionLessons(collection)
                } else {
                    when (val res = contentFetchService.loadLessonsNow(collection)) {
                        is Resource.Success -> if (res.data.isNotEmpty()) res.data else emptyList()
                        is Resource.Error -> {
                            fetchLessons()
                            emptyList()
                        }
                        is Resource.Loading -> emptyList()
                    }
                }
                // An empty result leaves isLoadingLessons true; fetchLessons clears it when its
                // stream reports Success or Error.
                if (cachedLessons.isNotEmpty()) {
                    state.update {
                        it.copy(
                            isLoadingLessons = false,
                            lessons = cachedLessons
                        )
                    }
                    updateReadLessons()
                    updateDownloadStatus()
                }
                // Runs whether or not cached lessons were found; after an Error from
                // loadLessonsNow, fetchLessons is therefore started both there and here.
                fetchLessons()
            } catch (e: Exception) {
                // Any exception clears the lesson spinner and falls back to the repository stream.
                state.update { it.copy(isLoadingLessons = false) }
                fetchLessons()
            }
        }
    }

    /**
     * Maps to three outcomes: not offline gives notDownloaded, offline and complete gives
     * downloaded, and offline but incomplete gives downloading.
     */
    private fun updateDownloadStatus() {
        val collection = state.value.collection ?: return
        if (!userLessonService.isAvailableOffline(collection)) {
            state.update { it.copy(downloadState = DownloadState.notDownloaded) }
        } else {
            val isFullyDownloaded = areAllLessonsDownloaded()
            state.update {
                it.copy(
                    downloadState = if (isFullyDownloaded) DownloadState.downloaded else DownloadState.downloading
                )
            }
        }
    }

    /**
     * Returns true when there is no collection and false without a MediaCache. Otherwise it needs
     * the collection image plus every loaded lesson; with 3 lessons and the second incomplete, it
     * stops at the second and returns false, and with no lessons only the image counts.
     */
    private fun areAllLessonsDownloaded(): Boolean {
        val collection = state.value.collection ?: return true
        val lessons = state.value.lessons
        val downloader = mediaCache ?: return false

        val imageComplete = downloader.hasCollectionImage(collection)
        if (!imageComplete) return false

        for (lesson in lessons) {
            if (!downloader.isDocumentComplete(lesson, false)) {
                return false
            }
        }

        return true
    }

    /**
     * Compares identifier sets, so order and duplicates are ignored: stored {a, b} and fetched {a,
     * b, c} differ, which triggers a recompute.
     */
    private fun updateDownloadedLessonsIfNeeded(newLessons: List<ListDocument>) {
        val collection = state.value.collection ?: return
        viewModelScope.launch {
            val previous = userLessonService.getCollectionLessons(collection).map { it.identifier }.toSet()
            val current = newLessons.map { it.identifier }.toSet()
            if (previous != current) {
                updateDownloadStatus()
            }
        }
    }

    /**
     * Reads the collection and lessons when the coroutine runs, not when it is requested.
     */
    private fun updateReadLessons() {
        viewModelScope.launch {
            val collection = state.value.collection ?: return@launch
            val lessons = state.value.lessons
            // The set holds the loaded lessons whose identifier passes isReadById.
            val readIds = lessons
                .map { it.identifier }
                .filter { userLessonService.isReadById(it) }
                .toSet()
            
            // Progress uses collection.lessonCount as the total, not the number of loaded lessons,
            // with the read count from the filtered set.
            val progress = LessonProgressViewModel.create(collection.lessonCount, readIds.size, CollectionLevelMapper.toLevel(collection), collection.type.itemName())
            
            state.update {
                it.copy(
                    readLessons = readIds,
                    progress = progress
                )
            }
        }
    }

    /**
     * Acts only while the state is downloading, and only ever promotes it to downloaded; if
     * lessons are still incomplete, the state stays downloading until a later event.
     */
    private fun handleDownloadFinished() {
        if (state.value.collection == null || state.value.downloadState != DownloadState.downloading) return
        viewModelScope.launch {
            if (areAllLessonsDownloaded()) state.update { it.copy(downloadState = DownloadState.downloaded) }
        }
    }

    /**
     * Reacts only to COURSE notifications for this collection's identifier; others are ignored.
     */
    private fun handleNotification(n: Notification2.NoSpaceLeft) {
        val collection = state.value.collection ?: return
        if (n.documentType == Notification2.NoSpaceLeft.DocumentType.COURSE &&
            n.documentId == collection.identifier
        ) {
            state.update { it.copy(downloadState = DownloadState.notDownloaded) }
            // Suppression is set once; later matching events leave it as is.
            if (!updatesSuppressed) suppressDownloadUpdates()
        }
    }

    /**
     * Public and restartable: the previous collector is cancelled first, so repeated calls keep a
     * single subscription. Bookmark, read and lesson-download events each refresh one derived
     * field through applyDisplayMode.
     */
    fun watchLessonUpdates() {
        watchJob?.cancel()
        watchJob = viewModelScope.launch {
            NotificationCenter.events.collect { event ->
                when (event) {
                    is Notification2.BookmarkedChanged -> applyDisplayMode(
                        LessonFilterMode.BOOKMARKED
                    )
                    is Notification2.ReadLessonChanged -> applyDisplayMode(LessonFilterMode.READ)
                    is Notification2.DownloadLesson -> applyDisplayMode(LessonFilterMode.DOWNLOAD)
                    is Notification2.DownloadFinished -> handleDownloadFinished()
                    is Notification2.NoSpaceLeft -> handleNotification(event)
                    else -> {}
                }
            }
        }
    }

    /**
     * Does nothing without a collection, an item model or at least one lesson. The section is
     * saved to SessionStore before navigating to the listen screen.
     */
    fun openDocumentsSection(navController: NavController, context: Context) {
        val collection = state.value.collection ?: return
        val lessons = state.value.lessons
        val itemModel = state.value.itemModel ?: return
        
        if (lessons.isEmpty()) return
        val section = Content.DocumentsSection(collection.title, ArrayList(lessons))

        SessionStore.getInstance(context).save(SessionStore.Entry.Section, section)
        navController.navigateToListen(itemModel)
    }

    /**
     * Locked lessons for users without a subscription only call onPremiumRequired, and nothing is
     * saved or navigated.
     */
    fun openLesson(lesson: ListDocument, navController: NavController, context: Context, onPremiumRequired: () -> Unit) {
        if (lesson.isLocked && !UserManager.isSubscribed(context)) {
            onPremiumRequired()
            return
        }

        val collection = state.value.collection ?: return
        val lessons = state.value.lessons
        val settings = SerializableDocumentOpenSettings.create(emptyArray())

        // STORY collections also save a ReadingList positioned at the lesson's index and open the
        // marquee screen; indexOf returns -1 when the lesson is not in the loaded list.
        if (collection.type == CRCollection.Type.STORY) {
            val lessonIndex = lessons.indexOf(lesson)
            val readingList = ReadingList.readingList(collection, ArrayList(lessons), lessonIndex)
            SessionStore.getInstance(context).save(SessionStore.Entry.ReadingList, readingList)
            SessionStore.getInstance(context).save(SessionStore.Entry.ParentCollectionDocuments, lessons)

            val childItem = ItemModel(lesson, ItemModel.ItemType.SINGLE_LESSON, collection.type, collection, Source.COURSE)
            // The child item gets its own ArrayList copy of the lessons.
            childItem.parentCollectionDocuments = ArrayList(lessons)
            navController.navigateToMarquee(childItem, false, settings)
        } else {
            SessionStore.getInstance(context).save(SessionStore.Entry.ParentCollectionDocuments, lessons)
            val childItem = ItemModel(lesson, ItemModel.ItemType.SINGLE_LESSON, collection.type, collection, Source.COURSE)
            childItem.parentCollectionDocuments = ArrayList(lessons)
            navController.navigateToLessonDetail(childItem, emptyArray(), false)
        }
    }

    /**
     * The state copies collection.isFavorite after toggleBookmark returns, so the shown flag is
     * whatever that object holds at that point.
     */
    fun toggleBookmarked() {
        val collection = state.value.collection ?: return
        viewModelScope.launch {
            userLessonService.toggleBookmark(collection)
            state.update { it.copy(isBookmarked = collection.isFavorite) }
        }
    }

    /**
     * Does nothing until lessons are loaded. Starting a download shows downloading right away and
     * reverts to notDownloaded on failure; success leaves it downloading for DownloadFinished
     * events to promote. Analytics is only logged when a context was passed.
     */
    fun toggleDownload(context: Context?) {
        val collection = state.value.collection ?: return
        val lessons = state.value.lessons
        if (lessons.isEmpty()) return

        if (!userLessonService.isAvailableOffline(collection)) {
            state.update { it.copy(downloadState = DownloadState.downloading) }
            viewModelScope.launch {
                val downloaded = userLessonService.downloadCollection(collection, lessons)
                if (downloaded) {
                    context?.let { Analytics.logDownload() }
                } else {
                    state.update { it.copy(downloadState = DownloadState.notDownloaded) }
                }
            }
        } else {
            // After a successful removal the state is reset, then recomputed from MediaCache, so
            // media that still reports complete shows as downloaded.
            viewModelScope.launch {
                val removed = userLessonService.deleteCollectionDownload(collection, lessons)
                if (removed) {
                    state.update { it.copy(downloadState = DownloadState.notDownloaded) }
                    val fullyDownloaded = areAllLessonsDownloaded()
                    state.update {
                        it.copy(
                            downloadState = if (fullyDownloaded) DownloadState.downloaded else DownloadState.notDownloaded
                        )
                    }
                }
            }
        }
    }

    /**
     * BOOKMARKED and ALL refresh the bookmark flag only when a collection is loaded; ALL also
     * recomputes read lessons and download state.
     */
    fun applyDisplayMode(mode: LessonFilterMode) {
        when (mode) {
            LessonFilterMode.READ -> {
                updateReadLessons()
            }
            LessonFilterMode.BOOKMARKED -> {
                state.value.collection?.let { collection ->
                    state.update { it.copy(isBookmarked = collection.isFavorite) }
                }
            }
            LessonFilterMode.DOWNLOAD -> {
                updateDownloadStatus()
            }
            LessonFilterMode.ALL -> {
                updateReadLessons()
                state.value.collection?.let { collection ->
                    state.update { it.copy(isBookmarked = collection.isFavorite) }
                    updateDownloadStatus()
                }
            }
        }
    }

    /**
     * lesson.hasRead is seeded from whether its identifier is in readLessons before toggleRead is
     * called; whatever hasRead holds afterwards decides whether the identifier is added or
     * removed. Progress becomes null when no collection is loaded.
     */
    fun toggleLessonReadStatus(lesson: ListDocument) {
        viewModelScope.launch {
            lesson.hasRead = uiState.value.readLessons.contains(lesson.identifier)
            userLessonService.toggleRead(lesson)
            val updatedReadLessons = state.value.readLessons.toMutableSet()
            if (lesson.hasRead) {
                updatedReadLessons.add(lesson.identifier)
            } else {
                updatedReadLessons.remove(lesson.identifier)
            }
            val collection = state.value.collection
            val progress = collection?.let {
                LessonProgressViewModel.create(it.lessonCount, updatedReadLessons.size, CollectionLevelMapper.toLevel(it), it.type.itemName())
            }
            state.update { it.copy(readLessons = updatedReadLessons, progress = progress) }
        }
    }

    /**
     * Stops repository work and the notification collector.
     */
    override fun onCleared() {
        super.onCleared()
        contentFetchService.cancel()
        watchJob?.cancel()
    }

    /**
     * The constructor arguments are ordered differently from the view model's, and courseId is
     * passed through as collectionId.
     */
    class Factory(
        private val userLessonService: DownloadManager,
        private val initialItemModel: ItemModel? = null,
        private val contentFetchService: LessonRepository,
        private val courseId: String? = null,
        private val context: Context? = null,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only this class or its supertypes are served; any other requested class throws
            // IllegalArgumentException.
            if (modelClass.isAssignableFrom(CollectionDetailViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return CollectionDetailViewModel(
                    userLessonService,
                    contentFetchService,
                    initialItemModel,
                    courseId,
                    context
                ) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
