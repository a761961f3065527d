/*
 * Wraps a study session, the lesson suggested next and a count of studied lessons, and derives
 * display data from them: a title, progress flags, image sources and the objects used to open the
 * lesson. Most values are read from the session's collection. When that collection is null, both
 * progress flags are true and the lesson index falls back to the session's stored index.
 */
package org.pridara.duchinese.models

import kotlinx.serialization.Serializable
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.services.media.PlaybackSpeed
import app.content2.Source
import db.itemName

@Serializable
data class ContinueStudyingItem(
    
    @Serializable(with = StudySessionSerializer::class)
    val session: StudySession,
    
    val suggestedLesson: ListDocument,
    
    val studiedCount: Int,

    ) {
    
    fun title(isSoon: Boolean = false): String {
        return if (session.collection?.type == CRCollection.Type.STORY) {
            // For stories the chapter is the suggested lesson's zero-based index plus one, or plus
            // two when isSoon, so index 3 gives "Chapter 4" or "Chapter 5".
            val chapter = indexOfSuggestedLesson + if (isSoon) 2 else 1
            "Chapter $chapter"
        }
        else {
            if (isSoon) {
                "Next $itemName"
            }
            else {
                suggestedLesson.title
            }
        }
    }
    
    val isSuggestedLessonAdvanced: Boolean
        get() = indexOfSuggestedLesson != session.collectionDocumentIndex
    
    val hasUnreleasedContent: Boolean
        get() {
            val collection = session.collection ?: return true
            // Fewer loaded documents than the collection's total lesson count counts as unreleased
            // content.
            return collection.documents.size != collection.totalLessonsCount
        }
    
    val indexOfSuggestedLesson: Int
        get() {
            // indexOf uses equals and returns -1 when the suggestion is absent; the session's
            // index is used only when the collection or its documents are null.
            return session.collection?.documents?.indexOf(suggestedLesson) ?: session.collectionDocumentIndex
        }
    
    val readAllAvailable: Boolean
        get() {
            val collection = session.collection ?: return true
            return collection.documents.size == studiedCount
        }
    
    val itemName: String
        get() {
            var name = ""
            if (session.isMultiLesson) {
                // Single-lesson sessions keep the empty name, so a soon title reads "Next " with
                // nothing after it.
                name = session.collection?.type?.itemName() ?: ""
            }
            return name
        }
    
    fun toItemModel(): ItemModel {
        val model = ItemModel(suggestedLesson, ItemModel.ItemType.SINGLE_LESSON, session.collection?.type,
            session.collection, Source.CONTINUE_STUDYING)

        // Parent documents are copied into a new list only when there is at least one.
        session.collectionDocuments?.takeIf { it.isNotEmpty() }?.let {
            model.parentCollectionDocuments = ArrayList(it)
        }

        return model
    }
    
    val imageSource: ItemImageSource
        get() {
            val identifier = if (session.isMultiLesson) session.collection?.identifier else session.listDocument?.identifier
            val imageUrl = if (session.isMultiLesson) session.collection?.largeImageUrl else session.listDocument?.largeImageUrl
            return ItemImageSource(identifier, imageUrl)
        }
    
    val collectionImageSource: ItemImageSource
        get() {
            val collection = session.collection
            return ItemImageSource(collection?.identifier, collection?.largeImageUrl)
        }
    
    fun toOpenSettings(): SerializableDocumentOpenSettings {
        // startTime is multiplied by 1000 and truncated, so 12.5 becomes 12500.
        return SerializableDocumentOpenSettings((session.startTime * 1000f).toLong(), false, PlaybackSpeed.NORMAL)
    }
}
