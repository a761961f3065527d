/*
 * Keeps the collection, lesson document and source of the last selected item in memory, for later
 * lookup by identifier.
 */
package app.cache

import app.content2.Source
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument

object LessonSelection {

    private var collection: CRCollection? = null
    private var document: ListDocument? = null
    private var source: Source? = null

    /**
     * Returns null when nothing is stored or when the stored identifier differs from the one asked
     * for.
     */
    fun getCollection(collectionId: String): CRCollection? = collection?.takeIf { it.identifier == collectionId }
    fun getDocument(documentId: String): ListDocument? = document?.takeIf { it.identifier == documentId }
    fun getSource(): Source? = source

    fun select(itemModel: ItemModel) {
        // A null collection or lesson keeps the previous one, but source is replaced every time,
        // even with null.
        itemModel.collectionToOpen?.let { collection = it }
        itemModel.lessonToOpen?.let { document = it }
        source = itemModel.source
    }
}
