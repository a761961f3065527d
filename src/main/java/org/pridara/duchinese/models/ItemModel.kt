/*
 * Wraps a studiable item with a kind tag so callers can ask whether its collection is complete,
 * which collection or lesson to open, and whether direct opening is blocked. Each answer is chosen
 * by the tag, then read through safe casts. If the tag and the item's class disagree, the result
 * is null or false rather than an exception.
 */
package org.pridara.duchinese.models

import app.content2.Source
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.json.Studiable
import org.pridara.duchinese.models.json.collection

@Serializable
data class ItemModel(
    val item: Studiable,
    val type: ItemType,
    val collectionType: CRCollection.Type?,
    val parentCollection: CRCollection? = null,
    val source: Source? = null
) {
    @Suppress("unused")
    enum class ItemType(val multi: Boolean) {
        SINGLE_LESSON(false),
        COLLECTION(true),
        COLLECTION_ITEM(false)
    }

    val identifier: String
        get() = item.identifier


    // Runtime-only state, excluded from serialization
    @Transient
    var parentCollectionDocuments: ArrayList<ListDocument> = arrayListOf()
    @Transient
    var section: CRSection? = null


    val collectionComplete: Boolean
        get() = when (type) {
            ItemType.SINGLE_LESSON -> false
            // Uses the imported collection extension; a missing collection counts as incomplete.
            ItemType.COLLECTION -> item.collection?.complete ?: false
            ItemType.COLLECTION_ITEM -> (item as? ListDocument)?.collection?.complete ?: false
        }

    val collectionToOpen: CRCollection?
        get() = when (type) {
            ItemType.SINGLE_LESSON -> null
            ItemType.COLLECTION -> item as? CRCollection
            // A collection item yields both its owning collection here and itself as lessonToOpen
            // when it is a ListDocument.
            ItemType.COLLECTION_ITEM -> (item as? ListDocument)?.collection
        }

    val lessonToOpen: ListDocument?
        get() = when (type) {
            ItemType.SINGLE_LESSON -> item as? ListDocument
            ItemType.COLLECTION -> null
            ItemType.COLLECTION_ITEM -> item as? ListDocument
        }

    // Lessons belonging to a story collection can't be opened directly
    val lockedDirectAccess: Boolean
        get() = (item as? ListDocument)?.let {
            // Items that are not ListDocuments, or have no collection, give false.
            it.collection?.type == CRCollection.Type.STORY
        } ?: false
}
