/*
 * Holds one studiable document decoded from a JSON response, with the fields received in the JSON
 * in the constructor and local state kept as mutable body properties. The derived getters classify
 * the document by its optional parent collection and turn its level string into a display color.
 */
package org.pridara.duchinese.models.json

import android.content.Context
import android.text.TextUtils
import app.net.ResponseFormat
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.ItemModel
import java.util.Date

@SerialName("list_document")
@Serializable
class ListDocument(

  // Required attributes
  @SerialName("id")
  override val identifier: String,

  val title: String,

  // Image URLs
  @SerialName("large_image_url")
  val largeImageUrl: String? = null,
  @SerialName("thumb_image_url")
  val thumbImageUrl: String? = null,

  val level: String,

  // User notes
  val note: String? = null,

  // Availability attributes
  @SerialName("is_new")
  val isNew: Boolean = false,
  @SerialName("locked")
  val isLocked: Boolean = false,

  // Info attributes
  val synopsis: String? = null,
  val author: String?   = null,

  // JSON URLs
  @SerialName("crd_url")
  val crdUrl:         String? = null,
  @SerialName("crd_fingerprint")
  val crdFingerprint: String? = null,

  @SerialName("vocabulary_url")
  val vocabularyUrl: String? = null,
  @SerialName("vocabulary_fingerprint")
  val vocabularyFingerprint: String? = null,

  @SerialName("audio_url")
  val audioUrl:         String? = null,
  @SerialName("audio_fingerprint")
  val audioFingerprint: String? = null,

  // Internal content
  @SerialName("tag_list")
  val tagList: Array<String>? = null,

  @SerialName("published_at")
  @Contextual
  val publishedAt: Date = Date(),
  @SerialName("free_until")
  @Contextual
  val freeUntil: Date? = null,

  // Parent collection information
  @SerialName("course")
  val collection: CRCollection? = null,

): ResponseFormat(), Studiable {

  /**
   * These are two sets of level labels that differ in wording and casing, while level itself stays
   * a raw string and is only interpreted through CoreWord.Level.parse.
   */
  companion object {
    const val LEVEL_NEWBIE                = "newbie"
    const val LEVEL_ELEMENTARY            = "elementary"
    const val LEVEL_INTERMEDIATE          = "intermediate"
    const val LEVEL_UPPER_INTERMEDIATE    = "upper intermediate"
    const val LEVEL_ADVANCED              = "advanced"
    const val LEVEL_MASTER                = "master"

    const val JA_LEVEL_BEGINNER1       = "Beginner I"
    const val JA_LEVEL_BEGINNER2       = "Beginner II"
    const val JA_LEVEL_BEGINNER3       = "Beginner III"
    const val JA_LEVEL_ELEMENTARY      = "Elementary"
    const val JA_LEVEL_INTERMEDIATE    = "Intermediate"
    const val JA_LEVEL_ADVANCED        = "Advanced"
    const val JA_LEVEL_MASTER          = "Master"
  }

  /**
   * Transient keeps formatVersion out of the JSON, so every instance reports "6" whatever the
   * response held.
   */
  @Transient
  override val formatVersion = "6"

  // State
  override var isDownload: Boolean = false
  /**
   * Like isDownload, these start false, and because they have defaults, decoding leaves them false
   * when the JSON lacks them.
   */
  override var isFavorite: Boolean = false

  var hasRead: Boolean = false

  /**
   * Joins the tags with commas, so ["a","b"] gives "a,b", an empty array gives "" and a null
   * tagList gives null.
   */
  val tags get() = tagList?.let { TextUtils.join(",", it) }

  /**
   * Any non-null collection makes this a COLLECTION_ITEM, whatever the collection's type.
   */
  val itemType get(): ItemModel.ItemType {
    return if (collection != null) ItemModel.ItemType.COLLECTION_ITEM else ItemModel.ItemType.SINGLE_LESSON
  }

  /**
   * Is false when collection is null, because null never equals STORY.
   */
  val isMultiLessonChapter: Boolean get() {
    return collection?.type == CRCollection.Type.STORY
  }

  /**
   * The context must be non-null, since the force-unwrap throws otherwise.
   */
  fun getColor(context: Context?): Int {
    val parsedLevel = CoreWord.Level.parse(level)
    return parsedLevel.getColor(context!!)
  }
}
