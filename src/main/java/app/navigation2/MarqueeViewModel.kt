/*
 * Prepares the reading screen for one item: on construction it reads the item as a ListDocument,
 * fills the published state from it, logs a view, restores saved parent-collection documents and a
 * saved reading list, and starts a vocabulary preload. When a Context is given it also saves a new
 * reading session, whether or not the item was a document. Callers observe uiState, while
 * openSettings mirrors the settings held in that state, and setOpenSettings changes both together.
 * updateReadingDuration turns the start time stored at construction into whole seconds, and it
 * also runs when the view model is cleared.
 */
package app.navigation2

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.content2.Analytics
import app.content2.Logger
import app.content2.Source
import app.cache.ReadingSessionSync
import app.lesson.details.loadVocabulary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.pridara.duchinese.models.DocumentOpenSettings
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.UserReadingSession
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.json.ReadingList
import org.pridara.duchinese.services.storage.SessionStore

class MarqueeViewModel(
    val itemModel: ItemModel,
    private val skipReplaceParent: Boolean,
    initialOpenSettings: DocumentOpenSettings?,
    private val fromListen: Boolean,
    context: Context?
) : ViewModel() {

    /**
     * Starts as loading; init replaces it in one update with either the document fields or an
     * error message.
     */
    private val _uiState = MutableStateFlow(MarqueeUiState(isLoading = true))
    val uiState: StateFlow<MarqueeUiState> = _uiState.asStateFlow()

    var openSettings: DocumentOpenSettings? = initialOpenSettings
        private set

    /**
     * Assigned in init only when the item is a ListDocument, either from the saved list or a
     * freshly built one.
     */
    lateinit var readingList: ReadingList

    init {
        // An item that is not a ListDocument skips all document setup and leaves only an error in
        // state.
        val document = itemModel.item as? ListDocument
        if (document != null) {
            // Null URLs and fingerprints become empty strings, and the nanoTime start recorded
            // here feeds updateReadingDuration.
            _uiState.update {
                it.copy(
                    documentId = document.identifier,
                    documentTitle = document.title,
                    documentLevel = document.level,
                    crdUrl = document.crdUrl ?: "",
                    crdFingerprint = document.crdFingerprint ?: "",
                    audioUrl = document.audioUrl ?: "",
                    audioFingerprint = document.audioFingerprint ?: "",
                    source = itemModel.source,
                    skipReplaceParent = skipReplaceParent,
                    openSettings = initialOpenSettings,
                    isLoading = false,
                    error = null,
                    activityStartTime = System.nanoTime()
                )
            }

            Analytics.logViewDocument(document.identifier, document.level, itemModel.source ?: Source.UNKNOWN)

            // Without a Context nothing is read from storage and no vocabulary is preloaded.
            if (context != null) {
                try {
                    val store = SessionStore.getInstance(context)
                    // A missing or empty saved list leaves itemModel.parentCollectionDocuments as
                    // it was; a load or cast failure is recorded and setup continues.
                    @Suppress("UNCHECKED_CAST")
                    val savedParentDocs = store.load(SessionStore.Entry.ParentCollectionDocuments) as List<ListDocument>?
                    if (savedParentDocs != null && savedParentDocs.isNotEmpty()) {
                        itemModel.parentCollectionDocuments = ArrayList(savedParentDocs)
                    }
                } catch (e: Exception) {
                    Logger.recordException(e)
                }
                preloadVocabulary(context, document)
            }

            // A saved list is reused only if it contains this document, and its current index is
            // moved to that lesson, so a match at position 3 sets currentLessonIndex to 3.
            // fromListen can set isFromListen on a reused list but never clears it.
            readingList = if (context != null) {
                try {
                    val store = SessionStore.getInstance(context)
                    val loadedList = store.load(SessionStore.Entry.ReadingList) as ReadingList?
                    if (loadedList != null && loadedList.lessons.any { it.identifier == document.identifier }) {
                        val index = loadedList.lessons.indexOfFirst { it.identifier == document.identifier }
                        if (index >= 0) loadedList.currentLessonIndex = index
                        if (fromListen) loadedList.isFromListen = true
                        loadedList
                    } else {
                        ReadingList.readingList(document, fromListen)
                    }
                } catch (e: Exception) {
                    // Any failure while restoring is recorded and builds a new list.
                    Logger.recordException(e)
                    ReadingList.readingList(document, fromListen)
                }
            } else {
                // With no Context the new list is built with fromListen ignored.
                ReadingList.readingList(document, false)
            }
        } else {
            _uiState.update { it.copy(isLoading = false, error = "Invalid document format") }
        }

        // Runs even when the item was not a document, so a session is saved on every construction
        // that has a Context.
        if (context != null) {
            val sessionId = UUID.randomUUID().toString()
            // Formats the current date as year-month-day, using the US locale so the digits do not
            // depend on the device locale.
            val dateString = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val readingSession = UserReadingSession(sessionId, false, dateString, Date(), true)
            ReadingSessionSync.getInstance().save(context, readingSession)
        }
    }

    private fun preloadVocabulary(context: Context, document: ListDocument) {
        // A document with no vocabulary URL gets no preload.
        val vocabUrl = document.vocabularyUrl ?: return
        // Launched in viewModelScope, so the load is cancelled when the view model is cleared.
        viewModelScope.launch {
            try {
                loadVocabulary(
                    context,
                    document.identifier,
                    vocabUrl,
                    document.vocabularyFingerprint
                )
            } catch (e: Exception) {
                // Preloading is best-effort; failures are ignored
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stores the final reading time when the view model is torn down.
        updateReadingDuration()
    }

    fun updateReadingDuration() {
        val startTime = _uiState.value.activityStartTime
        // A zero start time, which remains when the item was not a document, leaves
        // readingDuration unchanged.
        if (startTime > 0) {
            // Integer division truncates, so 90_500_000_000 ns elapsed stores 90 seconds.
            val duration = (System.nanoTime() - startTime) / 1_000_000_000 // seconds
            _uiState.update { it.copy(readingDuration = duration) }
        }
    }

    /**
     * Writes the property and the state together so both report the same settings.
     */
    fun setOpenSettings(settings: DocumentOpenSettings) {
        this.openSettings = settings
        _uiState.update { it.copy(openSettings = settings) }
    }
}
