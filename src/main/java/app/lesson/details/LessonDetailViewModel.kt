/*
 * Drives a lesson detail screen by building a LessonUiState from a list document, which is either
 * passed in, read from LessonSelection's cache or loaded through the repository. applyDocument is
 * the single path that fills the state; it then starts the download-state lookup and vocabulary
 * loading. After that, bookmark, read and download fields are kept in step with DownloadManager
 * and with NotificationCenter events, which are collected in watchJob from init until onCleared.
 * The open methods save a section or reading list to SessionStore before navigating, so that entry
 * is in place when the next screen is opened.
 */
package app.lesson.details

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import app.cache.LessonSelection
import app.content.LessonRepository
import app.content.Resource
import app.content2.Source
import app.downloads.DownloadManager
import app.downloads.DownloadState
import app.downloads.LessonFilterMode
import app.navigation.navigateToItem
import app.navigation2.navigateToMarquee
import app.notifications.NotificationCenter
import app.notifications.Notification2
import db.itemName
import db.nameInSentence
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import listen.navigateToListen
import java.util.Locale
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.SerializableDocumentOpenSettings
import org.pridara.duchinese.models.json.Content
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.json.ReadingList
import org.pridara.duchinese.services.storage.SessionStore

/**
 * Expects either listDocument, or documentId together with contentFetchService; initialItemModel
 * is used only alongside listDocument, and searchTerms only feeds the reading-list open settings.
 */
class LessonDetailViewModel(
    context: Context,
    listDocument: ListDocument?,
    documentId: String?,
    private val userLessonService: DownloadManager,
    private val contentFetchService: LessonRepository?,
    private val showParentCollection: Boolean,
    private val showBookmarkAndDownload: Boolean,
    private val isSubscribed: Boolean,
    initialItemModel: ItemModel?,
    private val searchTerms: Array<String>,
) : ViewModel() {

    /**
     * Kept private so that only this class writes the state; the UI sees it through the read-only
     * state property.
     */
    private val mutableState = MutableStateFlow(LessonUiState())
    val state: StateFlow<LessonUiState> = mutableState

    /**
     * Holds the single NotificationCenter collector, so that a restart can cancel the previous one
     * and onCleared can stop it.
     */
    private var watchJob: Job? = null

    /**
     * A supplied document takes precedence over an ID; with neither, the state ends in an error
     * with loading false. Event watching starts in all three cases, including the error one.
     */
    init {
        if (listDocument != null) {
            applyDocument(context, listDocument, initialItemModel)
        } else if (documentId != null && contentFetchService != null) {
            loadDocument(context, documentId)
        } else {
            mutableState.update { it.copy(loading = false, errorMessage = "No document or ID provided") }
        }
        watchLessonUpdates()
    }

    private fun loadDocument(context: Context, documentId: String) {
        viewModelScope.launch {
            // Use the cached document if one is available
            val cached = LessonSelection.getDocument(documentId)
            if (cached != null) {
                // On a cache hit the document is applied at once and the coroutine returns, so the
                // state never shows loading and the repository is never asked.
                applyDocument(context, cached, ItemModel(cached, ItemModel.ItemType.SINGLE_LESSON, cached.collection?.type, cached.collection, null))
                return@launch
            }

            mutableState.update { it.copy(loading = true, errorMessage = null) }
            // The property is nullable, so a local non-null value is needed before calling into
            // it.
            val svc = contentFetchService ?: run {
                mutableState.update { it.copy(loading = false, errorMessage = "ContentFetchService not available") }
                return@launch
            }
            // collectLatest cancels the handling of an earlier emission when a newer one arrives;
            // each Success re-runs applyDocument, including its vocabulary load, while Loading
            // keeps the flags set above.
            svc.loadLesson(documentId).collectLatest { resource ->
                when (resource) {
                    is Resource.Loading -> { /* already set */ }
                    is Resource.Success -> {
                        val doc = resource.data
                        applyDocument(context, doc, ItemModel(doc, ItemModel.ItemType.SINGLE_LESSON, doc.collection?.type, doc.collection))
                    }
                    is Resource.Error -> {
                        mutableState.update { it.copy(loading = false, errorMessage = resource.message) }
                    }
                }
            }
        }
    }

    private fun applyDocument(context: Context, document: ListDocument, initialItemModel: ItemModel?) {
        // Only non-subscribers see a lock: a subscriber gets false even when the document is
        // locked.
        val locked = !isSubscribed && document.isLocked
        // Every document field is overwritten here, and source falls back to Source.UNKNOWN when
        // there is no item model.
        mutableState.update {
            it.copy(
                loading = false,
                document = document,
                itemModel = initialItemModel,
                title = document.title,
                level = CoreWord.Level.parse(document.level),
                description = document.synopsis ?: "",
                parentCollection = document.collection,
                bookmarked = document.isFavorite,
                read = document.hasRead,
                locked = locked,
                partnerUrl = document.author,
                source = initialItemModel?.source ?: Source.UNKNOWN,
            )
        }
        // Mark lesson state in repository
        userLessonService.markLessons(listOf(document), LessonFilterMode.ALL)
        // Download state is read in a coroutine, after markLessons has run; bookmarked and read
        // are copied from the document again in the same update.
        viewModelScope.launch {
            val downloadState = userLessonService.getDownloadState(document)
            mutableState.update {
                it.copy(bookmarked = document.isFavorite, read = document.hasRead, downloadState = downloadState)
            }
        }
        loadVocabulary(context, document)
    }

    /**
     * Fills three vocabulary sub-states. Without a URL, keywords and grammar become Empty and
     * names become Idle, and nothing is fetched.
     */
    private fun loadVocabulary(context: Context, document: ListDocument) {
        val vocabUrl = document.vocabularyUrl
        if (vocabUrl == null) {
            mutableState.update {
                it.copy(
                    keywordsState = LessonKeywordsState.Empty,
                    grammarState = GrammarState.Empty,
                    namesState = LessonNamesState.Idle,
                )
            }
            return
        }
        viewModelScope.launch {
            // When a copy cached for this identifier and fingerprint exists, the Loading states
            // are skipped, and the earlier states stay until the result below replaces them.
            val hasCached = hasCachedVocabulary(
                context, document.identifier, document.vocabularyFingerprint
            )
            if (!hasCached) {
                mutableState.update {
                    it.copy(
                        keywordsState = LessonKeywordsState.Loading,
                        grammarState = GrammarState.Loading,
                        namesState = LessonNamesState.Idle,
                    )
                }
            }
            // Calls the four-argument loadVocabulary, not this method; a null result counts as
            // failure.
            val result = loadVocabulary(
                context, document.identifier, vocabUrl, document.vocabularyFingerprint
            )
            // On failure keywords and grammar show Error, but names stays Idle rather than showing
            // an error.
            if (result == null) {
                mutableState.update {
                    it.copy(
                        keywordsState = LessonKeywordsState.Error,
                        grammarState = GrammarState.Error,
                        namesState = LessonNamesState.Idle,
                    )
                }
            } else {
                val keywords = result.keywords
                val grammar = result.grammar
                val names = result.names
                // Empty lists map to Empty (Idle for names) and non-empty lists map to Success.
                // For example, two keywords and no grammar give Success for keywords and Empty for
                // grammar.
                mutableState.update {
                    it.copy(
                        keywordsState = if (keywords.isEmpty()) LessonKeywordsState.Empty
                            else LessonKeywordsState.Success(keywords),
                        grammarState = if (grammar.isEmpty()) GrammarState.Empty
                            else GrammarState.Success(grammar),
                        namesState = if (names.isEmpty()) LessonNamesState.Idle
                            else LessonNamesState.Success(names),
                    )
                }
            }
        }
    }

    /**
     * Each mode refreshes only its own field, and nothing happens while no document is loaded. ALL
     * copies both flags from the document, READ asks the manager by identifier, and BOOKMARKED
     * asks it with the document.
     */
    fun refreshForMode(mode: LessonFilterMode) {
        when (mode) {
            LessonFilterMode.ALL -> {
                val doc = mutableState.value.document ?: return
                viewModelScope.launch {
                    mutableState.update { it.copy(bookmarked = doc.isFavorite, read = doc.hasRead) }
                }
            }
            LessonFilterMode.DOWNLOAD -> {
                // Nothing to refresh for this mode
            }
            LessonFilterMode.READ -> {
                val doc = mutableState.value.document ?: return
                mutableState.update { it.copy(read = userLessonService.isReadById(doc.identifier)) }
            }
            LessonFilterMode.BOOKMARKED -> {
                val doc = mutableState.value.document ?: return
                mutableState.update { it.copy(bookmarked = userLessonService.isBookmarked(doc)) }
            }
        }
    }

    /**
     * Public and repeatable: each call cancels the earlier collector first, so events are never
     * handled twice.
     */
    fun watchLessonUpdates() {
        watchJob?.cancel()
        watchJob = viewModelScope.launch {
            NotificationCenter.events.collect { event ->
                when (event) {
                    is Notification2.ReadLessonChanged -> refreshForMode(LessonFilterMode.READ)
                    is Notification2.BookmarkedChanged -> refreshForMode(LessonFilterMode.BOOKMARKED)
                    is Notification2.DownloadLesson -> refreshForMode(LessonFilterMode.DOWNLOAD)
                    is Notification2.DownloadFinished -> refreshDownloadState()
                    is Notification2.NoSpaceLeft -> handleLessonNotification(event)
                    else -> { /* ignore other events */ }
                }
            }
        }
    }

    /**
     * Non-subscribers never get their download state refreshed on DownloadFinished.
     */
    private fun refreshDownloadState() {
        if (!isSubscribed) return
        val doc = mutableState.value.document ?: return
        viewModelScope.launch {
            val downloadState = userLessonService.getDownloadState(doc)
            mutableState.update { it.copy(downloadState = downloadState) }
        }
    }

    /**
     * Resets the download state only when the event names a lesson whose ID matches this document;
     * a matching ID on another document type is ignored.
     */
    private fun handleLessonNotification(notification: Notification2.NoSpaceLeft) {
        val doc = mutableState.value.document ?: return
        if (notification.documentType == Notification2.NoSpaceLeft.DocumentType.LESSON &&
            notification.documentId == doc.identifier
        ) {
            mutableState.update {
                it.copy(downloadState = DownloadState.notDownloaded)
            }
        }
    }

    fun toggleMarkRead() {
        val doc = mutableState.value.document ?: return
        // This blocks only marking a locked lesson as read without a subscription; a locked lesson
        // that is already read can still be toggled back to unread.
        if (!doc.hasRead && doc.isLocked && !isSubscribed) {
            return
        }
        viewModelScope.launch {
            userLessonService.toggleRead(doc)
            // The state copies hasRead from the document after toggleRead returns, rather than
            // inverting the old state value.
            mutableState.update { it.copy(read = doc.hasRead) }
        }
    }

    fun toggleBookmark() {
        val doc = mutableState.value.document ?: return
        viewModelScope.launch {
            userLessonService.toggleBookmark(doc)
            mutableState.update { it.copy(bookmarked = doc.isFavorite) }
        }
    }

    fun toggleDownload() {
        val doc = mutableState.value.document ?: return
        viewModelScope.launch {
            // Each progress value the manager reports is written straight into the state, so the
            // UI follows the download as it runs.
            userLessonService.downloadLesson(doc) { progress ->
                mutableState.update { it.copy(downloadState = progress) }
            }
        }
    }

    /**
     * Needs both a document and an item model, otherwise it does nothing.
     */
    fun openLesson(context: Context, navController: NavController) {
        val doc = mutableState.value.document ?: return
        val model = mutableState.value.itemModel ?: return

        val sessionStore = SessionStore.getInstance(context)
        var section: Content.DocumentsSection? = sessionStore.load(SessionStore.Entry.Section) as Content.DocumentsSection?

        if (model.parentCollection != null && model.parentCollectionDocuments.isNotEmpty()) {
            section = Content.DocumentsSection(
                model.parentCollection.title,
                model.parentCollectionDocuments,
            )
        } else if (!model.section?.items.isNullOrEmpty()) {
            section = Content.DocumentsSection(
                model.section?.name,
                model.section?.items,
            )
        } else if (section != null && section.items?.any { it.identifier == doc.identifier } == true) {
            sessionStore.save(SessionStore.Entry.Section, section)
            navController.navigateToListen(model)
            return
        } else {
            section = Content.DocumentsSection("Single Lesson", listOf(doc))
        }

        // The section is saved before navigating, so the listen screen finds it in SessionStore.
        sessionStore.save(SessionStore.Entry.Section, section)
        navController.navigateToListen(model)
    }

    fun openReadingList(context: Context, navController: NavController, isSubscribed: Boolean) {
        val doc = mutableState.value.document ?: return
        val model = mutableState.value.itemModel ?: return

        // This checks the parameter, not the constructor's isSubscribed, together with the locked
        // flag; that flag was itself computed with the constructor value.
        if (mutableState.value.locked && !isSubscribed) {
            return
        }

        val settings = SerializableDocumentOpenSettings.create(searchTerms)
        val readingList: ReadingList

        if (model.parentCollection != null && model.parentCollectionDocuments.isNotEmpty()) {
            // indexOf returns -1 when the document is not in the list, and the reading list then
            // starts at index 0.
            val index = model.parentCollectionDocuments.indexOf(doc)
            readingList = ReadingList.readingList(
                model.parentCollection,
                model.parentCollectionDocuments,
                if (index >= 0) index else 0,
            )
        } else {
            readingList = ReadingList.readingList(
                doc,
                false,
            )
        }

        // Saved before navigating, so the marquee screen can load the reading list.
        SessionStore.getInstance(context).save(SessionStore.Entry.ReadingList, readingList)
        navController.navigateToMarquee(model, false, settings)
    }

    /**
     * Builds a collection item that keeps the current model's source; it does nothing without both
     * a parent collection and an item model.
     */
    fun openParentCollection(navController: NavController) {
        val collection = mutableState.value.parentCollection ?: return
        val model = mutableState.value.itemModel ?: return
        navController.navigateToItem(
            ItemModel(
                item = collection,
                type = ItemModel.ItemType.COLLECTION,
                collectionType = collection.type,
                source = model.source,
            ),
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the event collector when the ViewModel is cleared.
        watchJob?.cancel()
    }

    /**
     * Without a parent collection this gives "Lesson from a Collection"; otherwise the type's item
     * name has its first letter upper-cased with Locale.ROOT.
     */
    fun getOriginDescription(): String {
        val name = (state.value.parentCollection?.type?.itemName() ?: "Lesson")
            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        val from = state.value.parentCollection?.type?.nameInSentence() ?: "Collection"
        return "$name from a $from"
    }

    /**
     * True only when a parent collection exists and the constructor allowed showing it.
     */
    fun hasParentCollection(): Boolean =
        state.value.parentCollection != null && showParentCollection

    fun isShowBookmarkAndDownload(): Boolean = showBookmarkAndDownload

    fun isUserSubscribed(): Boolean = isSubscribed
}
