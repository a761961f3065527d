/*
 * Models a lesson collection decoded by kotlinx.serialization under the "collection"
 * discriminator, adding local flags and derived values to the server fields. ResponseFormat and
 * Studiable supply the overridden members. The helpers turn the type and the first level into
 * display names and colours.
 */
package org.pridara.duchinese.models.json

import android.content.Context
import app.net.ResponseFormat
import androidx.core.content.ContextCompat
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.ItemModel

@Serializable
@SerialName("collection")
class CRCollection(
    @SerialName("id")
    override val identifier: String,

    val title: String,

    val description: String,

    @SerialName("large_image_url")
    val largeImageUrl: String?,

    @SerialName("medium_image_url")
    val mediumImageUrl: String?,

    val levels: Array<String>?,

    @SerialName("document_ids")
    val documentIds: Array<String>?,

    @SerialName("lessons_canonical_path")
    val lessonsPath: String,

    val type: Type,

    @SerialName("lesson_count")
    val lessonCount: Int,

    @SerialName("placeholder_count")
    val placeholderCount: Int,

    @SerialName("is_new")
    val isNew: Boolean,

    val complete: Boolean = true

) : ResponseFormat(),
    Studiable {

    /**
     * Transient means JSON never reads or writes this value, so every decoded instance keeps its
     * initializer.
     */
    @Transient
    override val formatVersion = "6"

    /**
     * This is also transient, so it stays 0 after decoding until the code sets it.
     */
    @Transient
    var savedAt: Long = 0

    override var isDownload: Boolean = false

    override var isFavorite: Boolean = false

    var documents: List<ListDocument> = emptyList()

    val itemType: ItemModel.ItemType
        get() = ItemModel.ItemType.COLLECTION

    /**
     * Placeholders count as lessons here: 10 lessons plus 2 placeholders gives 12.
     */
    val totalLessonsCount: Int
        get() = lessonCount + placeholderCount

    fun getCollectionItemName(): String = when(type) {
        Type.STORY -> "chapter"
        Type.COURSE -> "lesson"
        Type.ARTICLE_COLLECTION -> "article"
        Type.UNKNOWN -> "item"
    }

    /**
     * Only the first level is used. The context must be non-null because both branches dereference
     * it with !!.
     */
    fun getColor(context: Context?): Int {
        // Fallback colour resource when the collection has no level
        val levelString = levels?.firstOrNull() ?: return ContextCompat.getColor(context!!, 2131100274)
        return CoreWord.Level.parse(levelString).getColor(context!!)
    }

    /**
     * Returns an empty string when levels is null or empty.
     */
    fun mainLevel(): String = levels?.firstOrNull().orEmpty()

    /**
     * UNKNOWN has no SerialName, so only its constant name matches it.
     */
    @Serializable
    enum class Type {
        @SerialName("course")
        COURSE,

        @SerialName("multi_lesson")
        STORY,

        @SerialName("article_collection")
        ARTICLE_COLLECTION,

        UNKNOWN
    }
}
