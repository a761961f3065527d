/*
 * Holds one page of studiable items from the API, with an optional link to the next page, an
 * optional total, and the kind of item the page holds, which is LESSON unless given. Its JSON form
 * comes from DocumentListResponseSerializer and not from generated code. Equality, hashing and the
 * string form are written out by hand over the same four fields, so two instances with equal
 * fields compare equal.
 */
package api.models

import app.net.ResponseFormat
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.pridara.duchinese.models.json.Studiable

@Serializable(with = DocumentListResponseSerializer::class)
class DocumentListResponse(val lessons: List<Studiable> = emptyList(), val nextPageUrl: String? = null, val count: Int? = null, val itemType: ItemType = ItemType.LESSON) : ResponseFormat() {

    companion object;

    final override val formatVersion = "6"

    @Serializable
    @SerialName("org.pridara.duchinese.models.api.DocumentListResponse.ItemType")
    enum class ItemType {
        /**
         * These lowercase names are the wire values of item_type, so a response with "course"
         * decodes as COURSE.
         */
        @SerialName("course")
        COURSE,

        @SerialName("lesson")
        LESSON,
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DocumentListResponse) return false
        if (lessons != other.lessons) return false
        if (nextPageUrl != other.nextPageUrl) return false
        if (count != other.count) return false
        if (itemType != other.itemType) return false
        return true
    }

    /**
     * Mixes the same four fields that equals compares, so equal objects always hash alike; a null
     * nextPageUrl or count adds 0.
     */
    override fun hashCode(): Int {
        var result = lessons.hashCode()
        result = 31 * result + (nextPageUrl?.hashCode() ?: 0)
        result = 31 * result + (count?.hashCode() ?: 0)
        result = 31 * result + itemType.hashCode()
        return result
    }

    override fun toString(): String {
        return "DocumentListResponse(lessons=$lessons, nextPageUrl=$nextPageUrl, count=$count, itemType=$itemType)"
    }
}
