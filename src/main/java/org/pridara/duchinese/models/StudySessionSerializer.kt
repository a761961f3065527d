/*
 * Converts StudySession to and from JSON, and works only with JSON encoders and decoders. Decoding
 * reads the raw JSON object and fills each missing scalar with a default. A date that is missing
 * or fails to parse becomes the current time. The nested "document" is then decoded by the shape
 * that document_type names. Encoding writes only the scalar and date fields, so a decoded document
 * is never written back. Both directions decode and encode Date through the Json instance in use,
 * so that instance must be able to handle Date.
 */
package org.pridara.duchinese.models

import android.util.Log
import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.json.Studiable

@Serializer(forClass = StudySession::class)
object StudySessionSerializer : KSerializer<StudySession> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("StudySession") {
        element<String>("document_type")
        element<String>("document_id")
        element<Int>("course_document_index")
        element<Double>("start_time")
        element<String>("changed_at")
        element<String>("studied_at")
        element<Boolean>("is_deleted")
        // The document is described as a raw JsonElement because its shape depends on
        // document_type and is resolved by hand in deserialize.
        element("document", JsonElement.serializer().descriptor, isOptional = true)
    }

    override fun deserialize(decoder: Decoder): StudySession {
        // require throws IllegalArgumentException for any non-JSON format, because the per-field
        // lookups below need the whole JsonObject.
        require(decoder is JsonDecoder)
        val jsonElement = decoder.decodeJsonElement()
        require(jsonElement is JsonObject)
        
        val json = decoder.json
        
        // Parse basic fields directly
        val documentTypeString = jsonElement["document_type"]?.jsonPrimitive?.content ?: "lesson"
        // A missing document_type is read as "lesson", so a bare object decodes as a lesson
        // session.
        val documentType = StudySession.DocumentType.fromValue(documentTypeString)
        // A missing id becomes an empty string rather than failing the decode.
        val documentId = jsonElement["document_id"]?.jsonPrimitive?.content ?: ""
        // The wire key course_document_index maps to collectionDocumentIndex. The int accessor
        // throws if the value is not an integer, and nothing here catches that.
        val courseDocumentIndex = jsonElement["course_document_index"]?.jsonPrimitive?.int ?: 0
        val startTime = jsonElement["start_time"]?.jsonPrimitive?.double ?: 0.0
        
        // Handle dates manually since Date is not @Serializable
        val changedAt = jsonElement["changed_at"]?.let { dateElement ->
            try {
                // A parse failure logs a warning and uses the current time. A missing key reaches
                // the same fallback through the elvis below.
                json.decodeFromJsonElement<Date>(dateElement)
            } catch (e: Exception) {
                Log.w("StudySessionSerializer", "Failed to parse changed_at date: ${e.message}")
                Date()
            }
        } ?: Date()
        
        val studiedAt = jsonElement["studied_at"]?.let { dateElement ->
            try {
                json.decodeFromJsonElement<Date>(dateElement)
            } catch (e: Exception) {
                Log.w("StudySessionSerializer", "Failed to parse studied_at date: ${e.message}")
                Date()
            }
        } ?: Date()
        
        // The boolean accessor throws on anything but true or false, and this is not caught,
        // unlike the dates.
        val isDeleted = jsonElement["is_deleted"]?.jsonPrimitive?.boolean ?: false
        val documentJsonElement = jsonElement["document"]
        
        // Parse nested document based on the document type
        var lesson: ListDocument? = null
        var collection: CRCollection? = null
        var subCollectionDocuments: List<ListDocument>? = null

        // With no "document" key, the lesson, collection and document list all stay null.
        documentJsonElement?.let {
            try {
                // Route by the documentType enum
                when (documentType) {
                    StudySession.DocumentType.LESSON -> {
                        // For LESSON only lesson is set, and the collection fields remain null.
                        lesson = json.decodeFromJsonElement(ListDocument.serializer(), it)
                    }
                    StudySession.DocumentType.COLLECTION -> {
                        collection = json.decodeFromJsonElement(CRCollection.serializer(), it)
                        // The collection's documents are exposed separately as
                        // collectionDocuments. This stays null if the collection itself failed to
                        // decode.
                        subCollectionDocuments = collection?.documents
                    }
                }

            } catch (e: Exception) {
                // A malformed document is logged and dropped, so the session still decodes with
                // null document fields.
                Log.w("StudySessionSerializer", "Failed to parse document: ${e.message}")
                // Continue with null document if parsing fails
            }
        }
        
        return StudySession(
            documentType = documentType,
            documentId = documentId,
            collectionDocumentIndex = courseDocumentIndex,
            startTime = startTime,
            changedAt = changedAt,
            studiedAt = studiedAt,
            isDeleted = isDeleted,
            listDocument = lesson,
            collection = collection,
            collectionDocuments = subCollectionDocuments
        )
    }

    override fun serialize(encoder: Encoder, value: StudySession) {
        // This throws the same exception type and message that require gives, keeping the two
        // directions consistent.
        val output = encoder as? JsonEncoder ?: throw IllegalArgumentException("Failed requirement.")
        
        val json = output.json
        
        // Create JsonObject with basic fields
        val jsonElement = buildJsonObject {
            // wireValue is the string that fromValue maps back when decoding.
            put("document_type", value.documentType.wireValue)
            put("document_id", value.documentId)
            put("course_document_index", value.collectionDocumentIndex)
            put("start_time", value.startTime)
            put("changed_at", json.encodeToJsonElement(value.changedAt))
            put("studied_at", json.encodeToJsonElement(value.studiedAt))
            // No "document" key is written, so a round trip loses any nested lesson or collection.
            put("is_deleted", value.isDeleted)
        }
        
        output.encodeJsonElement(jsonElement)
    }
}
