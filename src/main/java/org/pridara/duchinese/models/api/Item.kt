package org.pridara.duchinese.models.api

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.json.Studiable

/**
 * An Item is either a Collection, a List Document or an unknown variant.
 * These inner classes have different structures and can have different
 * behaviour, so Item uses polymorphic serialization to accommodate them.
 *
 * [ListDocument], which is what we get for an item of [ListDocumentItem],
 * does **not** have a "type" or "model" element; the variants are told apart
 * by their serial names instead.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("item")
sealed class Item {
    @Serializable
    enum class ItemType {
        /**
         * These names match the variants' serial names "lesson", "collection" and "unknown"; keep
         * them in step.
         */
        @SerialName("lesson") LESSON,
        @SerialName("collection") COLLECTION,
        @SerialName("unknown") UNKNOWN
    }

    abstract val itemType: ItemType
    abstract val document: Studiable

    /**
     * The itemType default only applies when item_type is absent. Nothing checks that a decoded
     * value matches the variant.
     */
    @Serializable
    @SerialName("collection")
    data class CollectionItem(
        @EncodeDefault @SerialName("item_type") override val itemType: ItemType = ItemType.COLLECTION,
        @SerialName("item") override val document: CRCollection,
    ) : Item()

    @Serializable
    @SerialName("lesson")
    data class ListDocumentItem(
        @EncodeDefault @SerialName("item_type") override val itemType: ItemType = ItemType.LESSON,
        @SerialName("item") override val document: ListDocument,
    ) : Item()

    /**
     * The document is never read from or written to JSON. Every UnknownItem gets the same fixed
     * ListDocument with id "-1", so rawJson holds the only received data.
     */
    @Serializable
    @SerialName("unknown")
    data class UnknownItem(
        @SerialName("item") val rawJson: JsonObject,
        @EncodeDefault @SerialName("item_type") override val itemType: ItemType = ItemType.UNKNOWN,
        @Transient override val document: Studiable = ListDocument(
            identifier = "-1",
            title = "Unknown Item",
            level = "",
        ),
    ) : Item()

    // Convenience accessors that return the document when this item is of
    // the matching type, and null otherwise.
    val listDocument get() = if (this is ListDocumentItem) document else null
    /**
     * Both accessors rely on the smart cast of this, so collection is typed CRCollection? and
     * listDocument ListDocument?, not Studiable?.
     */
    val collection get() = if (this is CollectionItem) document else null
}
