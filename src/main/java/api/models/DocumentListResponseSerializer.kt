/*
 * Turns DocumentListResponse to and from JSON. Decoding reads the whole object as a tree, settles
 * the item type first, then adds a "__class" key to each lesson object so the polymorphic
 * Studiable serializer can pick the concrete class. next_page_url and total_count are read on
 * their own, and total_count fills the count field. Encoding writes the four elements in
 * descriptor order.
 */
package api.models

import app.serialization.AppSerializers
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.pridara.duchinese.models.json.Studiable

object DocumentListResponseSerializer : KSerializer<DocumentListResponse> {
    /**
     * serialize writes by index into this list, so the order here fixes indices 0 to 3.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("DocumentListResponse") {
        element("lessons", ListSerializer(Studiable.serializer()).descriptor)
        element<String?>("next_page_url", isOptional = true)
        element<Int?>("total_count", isOptional = true)
        element("item_type", DocumentListResponse.ItemType.serializer().descriptor)
    }

    override fun deserialize(decoder: Decoder): DocumentListResponse {
        // Any other format stops here with an IllegalStateException.
        val jsonInput = decoder as? JsonDecoder ?: error("This serializer can only be used with Json")
        val baseObject = jsonInput.decodeJsonElement().jsonObject

        // An absent item_type means LESSON, so its lessons are tagged "list_document".
        val itemType = baseObject["item_type"]?.let {
            AppSerializers.json.decodeFromJsonElement(DocumentListResponse.ItemType.serializer(), it)
        } ?: DocumentListResponse.ItemType.LESSON

        val rawLessons = baseObject["lessons"]
        // A missing or non-array lessons value gives an empty list, not an error, and entries that
        // are not objects pass on untagged.
        val lessonsArray = if (rawLessons is JsonArray) {
            // Tag each entry with the polymorphic class matching the item type
            val withClass = rawLessons.map { element ->
                if (element is JsonObject) {
                    // Map plus replaces any "__class" already present, so in a course response
                    // each object ends up with "__class" set to "collection" whatever it carried
                    // before.
                    JsonObject(element + ("__class" to JsonPrimitive(when (itemType) {
                        DocumentListResponse.ItemType.COURSE -> "collection"
                        DocumentListResponse.ItemType.LESSON -> "list_document"
                    })))
                } else element
            }
            JsonArray(withClass)
        } else {
            JsonArray(emptyList())
        }
        // This uses AppSerializers.json and not the incoming decoder's settings, so the tags above
        // must match how that instance resolves Studiable subclasses.
        val lessons = AppSerializers.json.decodeFromJsonElement(ListSerializer(PolymorphicSerializer(Studiable::class)), lessonsArray)

        // The nullable serializers let an explicit JSON null give null, just as a missing key
        // does.
        val next = baseObject["next_page_url"]?.let { AppSerializers.json.decodeFromJsonElement(String.serializer().nullable, it) }
        val total = baseObject["total_count"]?.let { AppSerializers.json.decodeFromJsonElement(Int.serializer().nullable, it) }
        return DocumentListResponse(lessons, next, total, itemType)
    }

    override fun serialize(encoder: Encoder, value: DocumentListResponse) {
        val composite = encoder.beginStructure(descriptor)
        // Lessons go out through the polymorphic serializer, so any type tag in the output comes
        // from the encoder's setup and not from item_type.
        composite.encodeSerializableElement(descriptor, 0, ListSerializer(PolymorphicSerializer(Studiable::class)), value.lessons)
        composite.encodeNullableSerializableElement(descriptor, 1, String.serializer(), value.nextPageUrl)
        composite.encodeNullableSerializableElement(descriptor, 2, Int.serializer(), value.count)
        composite.encodeSerializableElement(descriptor, 3, DocumentListResponse.ItemType.serializer(), value.itemType)
        composite.endStructure(descriptor)
    }
}
