package listen

import android.content.Context
import androidx.lifecycle.ViewModel
import app.content2.Analytics
import app.content2.Logger
import app.content2.Source
import app.study.asCollection
import app.study.asListDocument
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.Content
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.services.storage.SessionStore

/**
 * ViewModel for the Listen screen
 */
class ListenViewModel(
    context: Context,
    itemModel: ItemModel
) : ViewModel() {
    
    // Store the identifier of the document that was originally opened
    private val _documentIdentifier = itemModel.item.asListDocument()?.identifier
    
    /**
     * The start index is computed once from SessionStore at construction, so later section changes
     * do not move it.
     */
    private val _uiState = MutableStateFlow(
        ListenUiState(
            itemModel = itemModel,
            startIndex = determineStartIndex(context, itemModel),
            source = itemModel.source
        )
    )
    val uiStateFlow = _uiState.asStateFlow()
    
    init {
        // Logged once per ViewModel instance, with a missing source reported as UNKNOWN.
        Analytics.logListen(uiStateFlow.value.source ?: Source.UNKNOWN)
    }

    /**
     * Determines the initial start index in the playlist by finding the item index in the playlist
     *
     * @param context: android context
     * @param itemModel: parsed itemModel from previous screen
     * @return Index of the item in the playlist if found, 0 otherwise. If the item is not in the list,
     * it will return 0
     */
    private fun determineStartIndex(context: Context, itemModel: ItemModel): Int {
        // Any exception, such as the stored entry failing the ListableSection cast, falls back to
        // index 0.
        return try {
            // Get the current section from session store
            val section = SessionStore.getInstance(context).load(SessionStore.Entry.Section) as Content.ListableSection?
            val items = section?.items
            if (items != null) {
                Logger.logDebug("ListenViewModel: Determining start index for itemModel=${itemModel.item}, section has ${items.size} items")
                
                // Try multiple methods to find the index
                val document = itemModel.item.asListDocument()
                val collection = itemModel.item as? CRCollection
                // Starts at -1, the value indexOfFirst returns when nothing matches; each later
                // lookup runs only while it is still -1.
                var index = -1
                
                // First check if it's in a collection
                if (collection != null) {
                    // A section entry matches the collection itself or any lesson whose collection
                    // has that identifier, and the first such entry wins.
                    index = items.indexOfFirst { studiable ->
                        when (studiable) {
                            is CRCollection -> studiable.identifier == collection.identifier
                            is ListDocument -> studiable.collection?.identifier == collection.identifier
                            else -> false
                        }
                    }
                    Logger.logDebug("ListenViewModel: Found collection index: $index")
                }
                
                // If not found as a collection, check for the exact document
                if (index == -1 && document != null) {
                    index = items.indexOfFirst { studiable -> 
                        studiable is ListDocument && studiable.identifier == document.identifier 
                    }
                    Logger.logDebug("ListenViewModel: Found document index: $index")
                }
                
                // If both are still not found, but we have a parent collection, try to find its index
                if (index == -1 && itemModel.parentCollection != null && itemModel.parentCollectionDocuments.isNotEmpty() && document != null) {
                    // Find the parent collection's index within the section items
                    val parentIdentifier = itemModel.parentCollection?.identifier
                    index = items.indexOfFirst { studiable ->
                        when (studiable) {
                            is CRCollection -> studiable.identifier == parentIdentifier
                            is ListDocument -> studiable.collection?.identifier == parentIdentifier
                            else -> false
                        }
                    }
                    // This index points into the section items, like the lookups above.
                    Logger.logDebug("ListenViewModel: Found parent collection index: $index")
                }
                
                // Return the found index or 0 if not found
                return if (index >= 0) index else 0
            }
            
            // Default to starting at the beginning of the playlist if we can't find the document
            return 0
        } catch (e: Exception) {
            Logger.logDebug("ListenViewModel: Error determining start index: ${e.message}")
            0
        }
    }
    
    /**
     * Dismisses the dialog shown when attempting to play a locked document
     */
    fun dismissFeatureLockedDialog() {
        Logger.logDebug("ListenViewModel: Dismissing feature locked dialog")
        // Copying keeps every other field and changes only the dialog flag.
        _uiState.value = _uiState.value.copy(isFeatureLockedDialogShowing = false)
    }

    /**
     * Check if the given document is locked
     * @param currentDocumentId The identifier of the document to check
     * @return true if the document is locked, false otherwise
     */
    fun isDocumentLocked(currentDocumentId: String): Boolean {
        // The document is locked if it's not the original document we opened
        // AND we're not in a STORY collection
        return _documentIdentifier != currentDocumentId &&
            _uiState.value.itemModel.item.asCollection()?.type != CRCollection.Type.STORY
    }
    
    /**
     * Called when the back button is pressed
     * @return true if the event was handled, false otherwise
     */
    fun handleBackPress(): Boolean {
        Logger.logDebug("ListenViewModel: Handling back press")
        
        // While the dialog shows, the first back press only closes it and returns true so the
        // caller does not navigate. False leaves the press to the caller.
        if (_uiState.value.isFeatureLockedDialogShowing) {
            // Auto-recover by closing the dialog first
            dismissFeatureLockedDialog()
            return true
        }
        
        return false
    }
}
