package org.pridara.duchinese.models

import android.content.ContentValues
import android.net.Uri
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument
import app.serialization.AppSerializers
import java.util.Date

// ============================================================================
// StudySession Data Class
// ============================================================================

/**
 * Represents a single study session for a lesson or a multi-lesson collection.
 *
 * ID convention:
 * - Single-lesson: "D-{document_id}"
 * - Multi-lesson: "C-{collection_id}"
 *
 * Serialized through [StudySessionSerializer].
 */
@Serializable(with = StudySessionSerializer::class)
data class StudySession(
    /** Type of document being studied. */
    val documentType: DocumentType = DocumentType.LESSON,
    /** Document or collection identifier. */
    val documentId: String = "",
    /** Index within collection (for collection-type sessions). */
    val collectionDocumentIndex: Int = 0,
    /** Temporal position in the session (seconds). */
    val startTime: Double = 0.0,
    /** When this session was last modified. */
    val changedAt: Date = Date(),
    /** When the session was studied/created. */
    val studiedAt: Date = Date(),
    /** Whether this session has been deleted (soft delete). */
    val isDeleted: Boolean = false,
    /** Full list document for single-lesson sessions. */
    val listDocument: ListDocument? = null,
    /** Collection for multi-lesson sessions. */
    val collection: CRCollection? = null,
    /** Individual documents within a collection. */
    val collectionDocuments: List<ListDocument>? = null
) {

    /** Creates a single-lesson session; story chapters are rejected. */
    @Suppress("unused")
    constructor(
        listDocument: ListDocument,
        startTime: Double = 0.0
    ) : this(
        documentType = DocumentType.LESSON,
        documentId = listDocument.identifier,
        collectionDocumentIndex = 0,
        startTime = startTime,
        changedAt = Date(),
        studiedAt = Date(),
        isDeleted = false,
        listDocument = listDocument,
        collection = null,
        collectionDocuments = null
    ) {
        // Runs after the primary constructor. A chapter whose collection is a story throws
        // IllegalArgumentException, while a document with no collection passes.
        require(listDocument.collection?.type != CRCollection.Type.STORY) {
            "Cannot create single-lesson StudySession for story chapter '${listDocument.title}' " +
                "(${listDocument.identifier}). Story chapters must be tracked as part of their " +
                "parent story collection '${listDocument.collection?.title}'."
        }
    }

    /** Creates a multi-lesson session for a collection. */
    @Suppress("unused")
    constructor(
        collection: CRCollection,
        collectionDocuments: List<ListDocument>? = null,
        collectionDocumentIndex: Int = 0,
        startTime: Double = 0.0
    ) : this(
        documentType = DocumentType.COLLECTION,
        documentId = collection.identifier,
        collectionDocumentIndex = collectionDocumentIndex,
        startTime = startTime,
        changedAt = Date(),
        studiedAt = Date(),
        isDeleted = false,
        listDocument = null,
        collection = collection,
        collectionDocuments = collectionDocuments
    )

    /**
     * Computed ID.
     *
     * For multi-lesson collections: "C-{collection_id}"
     * For single lessons: "D-{document_id}"
     */
    val id: String
        get() = if (isMultiLesson) {
            "${COLLECTION_PREFIX}${collection?.identifier ?: documentId}"
        } else {
            "${DOCUMENT_PREFIX}${listDocument?.identifier ?: documentId}"
        }

    /** Level of the collection or lesson, empty if unknown. */
    @Suppress("unused")
    val level: String
        get() = if (isMultiLesson) {
            // Empty when no collection is attached, even for a COLLECTION-type session.
            collection?.mainLevel() ?: ""
        } else {
            listDocument?.level ?: ""
        }

    /**
     * Whether this session represents a multi-lesson collection.
     */
    @Suppress("unused")
    val isMultiLesson: Boolean
        get() = collection != null || documentType == DocumentType.COLLECTION

    // Constants
    companion object {
        const val DOCUMENT_PREFIX = "D-"
        const val COLLECTION_PREFIX = "C-"

        /**
         * Verifies required fields are present in the ContentValues.
         *
         * @param values ContentValues to validate
         * @return true if session_id and document_type are both present
         */
        @JvmStatic
        @Suppress("unused")
        fun confirmValues(values: ContentValues): Boolean {
            // Checks key presence only, so a key put with a null value still passes.
            // toContentValues always sets both keys.
            return values.containsKey("session_id") && values.containsKey("document_type")
        }
    }

    // Kind of document a session tracks
    @Serializable
    enum class DocumentType(private val value: String) {
        /**
         * The wire name is "course", not "collection". SerialName and the constructor value must
         * stay equal so JSON and database rows agree.
         */
        @SerialName("course")
        COLLECTION("course"),
        @SerialName("lesson")
        LESSON("lesson");

        @Suppress("MemberVisibilityCanBePrivate")
        val wireValue: String
            get() = value

        /**
         * Unknown or empty strings map to LESSON, so an unrecognized value reads back as a
         * single-lesson session.
         */
        companion object {
            /** Looks up a [DocumentType] by its [wireValue]. Returns [LESSON] if unrecognized. */
            @Suppress("MemberVisibilityCanBePrivate")
            fun fromValue(value: String): DocumentType =
                entries.find { it.wireValue == value } ?: LESSON
        }
    }

    // Content provider URI for study sessions
    object UriContract {
        /**
         * JvmField exposes this as a static field for Java callers instead of a getter.
         */
        @JvmField
        @Suppress("unused")
        val CONTENT_URI: Uri = Uri.parse("content://org.pridara.duchinese.provider/study_sessions")
    }

    /**
     * Converts this session into ContentValues for SQLite operations.
     */
    @Suppress("unused")
    fun toContentValues(): ContentValues {
        return ContentValues().apply {
            // Uses the computed id, so a session carrying a collection gets the "C-" prefix even
            // if documentType is LESSON.
            put("session_id", id)
            put("document_type", documentType.wireValue)
            put("document_id", documentId)
            put("collection_document_index", collectionDocumentIndex)
            put("start_time", startTime)
            // Dates are stored as epoch milliseconds.
            put("changed_at", changedAt.time)
            put("studied_at", studiedAt.time)
            // Stored as 1 or 0 because SQLite has no boolean column type.
            put("is_deleted", if (isDeleted) 1 else 0)
            // Every conversion marks the row as pending sync.
            put("needs_sync", 1)

            // Encode list document and collection as JSON strings
            listDocument?.let {
                // A failed encode stores an empty string, the same as a null document, so the row
                // is still written.
                try {
                    put("list_document_json", AppSerializers.json.encodeToString(ListDocument.serializer(), listDocument))
                } catch (_: Exception) {
                    put("list_document_json", "")
                }
            } ?: put("list_document_json", "")

            // Same fallback as list_document_json: an absent or unencodable collection becomes an
            // empty string.
            collection?.let {
                try {
                    put("collection_json", AppSerializers.json.encodeToString(CRCollection.serializer(), collection))
                } catch (_: Exception) {
                    put("collection_json", "")
                }
            } ?: put("collection_json", "")
        }
    }
}
