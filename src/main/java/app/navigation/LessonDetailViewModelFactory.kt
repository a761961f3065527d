/*
 * Builds LessonDetailViewModel instances for ViewModelProvider, passing every stored constructor
 * value positionally to the view model with context first. Before constructing, create may refill
 * the initial item's parent-collection documents from SessionStore, which changes the ItemModel
 * object the caller passed in. Any other requested class is rejected with
 * IllegalArgumentException.
 */
package app.navigation

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.content.LessonRepository
import app.downloads.DownloadManager
import app.lesson.details.LessonDetailViewModel
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.json.ListDocument

/**
 * Only userLessonService and context are required; document and documentId are both optional.
 */
class LessonDetailViewModelFactory(
    private val document: ListDocument? = null,
    private val documentId: String? = null,
    private val userLessonService: DownloadManager,
    private val contentFetchService: LessonRepository? = null,
    private val showParentCollection: Boolean = true,
    private val showBookmarkAndDownload: Boolean = true,
    private val isSubscribed: Boolean = false,
    private val initialItemModel: ItemModel? = null,
    private val searchTerms: Array<String> = emptyArray(),
    private val context: Context
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts ViewModel, or any other supertype of
        // LessonDetailViewModel, as the requested class.
        if (modelClass.isAssignableFrom(LessonDetailViewModel::class.java)) {
            // If parentCollectionDocuments is empty, recover the documents stored in SessionStore
            // when they belong to the item's parent collection.
            if (initialItemModel != null && initialItemModel.parentCollectionDocuments.isEmpty()) {
                // Recovery is best-effort: any Exception from the SessionStore calls is swallowed,
                // and the view model is built with the item as it was.
                try {
                    val sessionStore = org.pridara.duchinese.services.storage.SessionStore.getInstance(context)
                    @Suppress("UNCHECKED_CAST")
                    val recovered = sessionStore.load(org.pridara.duchinese.services.storage.SessionStore.Entry.ParentCollectionDocuments) as? List<org.pridara.duchinese.models.json.ListDocument>
                    if (recovered != null) {
                        val docs = ArrayList(recovered)
                        if (docs.isNotEmpty()) {
                            val collId = initialItemModel.parentCollection?.identifier
                            // The stored list is adopted only when a document's collection
                            // identifier equals the parent's. For example, parent "c1" with stored
                            // documents from "c1" and "c2" takes all of them; a null parent
                            // identifier never matches.
                            if (collId != null && docs.any { it.collection?.identifier == collId }) {
                                initialItemModel.parentCollectionDocuments = docs
                            }
                        }
                    }
                } catch (_: Exception) {
                    // SessionStore read failed - continue without recovery
                }
            }

            // The cast to T follows from the isAssignableFrom check above.
            @Suppress("UNCHECKED_CAST")
            return LessonDetailViewModel(
                context,
                document,
                documentId,
                userLessonService,
                contentFetchService,
                showParentCollection,
                showBookmarkAndDownload,
                isSubscribed,
                initialItemModel,
                searchTerms
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
