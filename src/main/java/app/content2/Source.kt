/*
 * Defines a value type naming where a screen or action came from: a name plus an optional section,
 * with predefined constants and factories for sectioned variants. Instances round-trip through
 * JSON via kotlinx.serialization and through Android Parcels. Both formats carry only name and
 * section, and equality and hashing compare exactly those two fields.
 */
package app.content2

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Names the origin of a screen or action, with an optional section. */
@Suppress("SpellCheckingInspection")
@Serializable
@SerialName("org.pridara.duchinese.util.Source")
class Source(val name: String, val section: String? = null): Parcelable {
    companion object {
        @JvmField val CONTINUE_STUDYING      = Source("ContinueStudying")
        @JvmField val COURSE                 = Source("Course")
        @JvmField val DOWNLOADS              = Source("Downloads")
        @JvmField val FAVORITES              = Source("Favorites")
        @JvmField val MARKED_READ            = Source("MarkedRead")
        @JvmField val NEW_LESSONS_PREVIEW    = Source("NewLessonsPreview")
        @JvmField val NEW_LESSONS_LIST       = Source("NewLessonsList")
        @JvmField val PUSH_NOTIFICATION      = Source("PushNotification")
        @JvmField val SEARCH                 = Source("Search")
        @JvmField val WORD_INFO              = Source("WordInfo")
        @JvmField val UNKNOWN                = Source("Unknown")
        @JvmField val DEEP_LINK              = Source("DeepLink")
        @JvmField val WORD_TEST              = Source("WordTest")
        @JvmField val WORD_LIST              = Source("WordList")
        @JvmField val READING_SCREEN         = Source("ReadingScreen")
        @JvmField val WORDS                  = Source("Words")
        @JvmField val GUIDE                  = Source("Guide")
        @JvmField val NEW_WORDS              = Source("NewWords")
        @JvmField val LEARNED_WORDS          = Source("LearnedWords")
        @JvmField val LESSON_OVERVIEW        = Source("LessonOverview")
        @JvmField val NEXT_LESSON            = Source("NextLesson")
        @JvmField val PLAYBACK_SESSION       = Source("PlaybackSession")

        /**
         * Sectioned sources share a fixed name and differ only by section, so two calls with the
         * same section produce equal instances.
         */
        @JvmStatic
        fun forSectionList(section: String): Source = Source("SectionList", section)
        @JvmStatic
        fun forWordTestResults(section: String): Source = Source("WordTestResults", section)

        // Serialization
        private val json = Json { ignoreUnknownKeys = true }
        /**
         * Decoding ignores unknown keys. Any failure, such as malformed JSON or a missing name,
         * yields the shared UNKNOWN constant instead of throwing.
         */
        fun fromJson(jsonString: String) = try {
            json.decodeFromString<Source>(jsonString)
        } catch (e: Exception) {
            UNKNOWN
        }

        @JvmField val CREATOR: Parcelable.Creator<Source> = object : Parcelable.Creator<Source> {
            override fun createFromParcel(parcel: Parcel): Source {
                // Reads fields in the same order writeToParcel writes them. A null name fails the
                // non-null assertion, while a null section is kept.
                return Source(parcel.readString()!!, parcel.readString())
            }

            override fun newArray(size: Int): Array<Source?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Value equality on name and section, so a decoded or unparcelled copy equals the constant it
     * was made from.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Source) return false

        if (name != other.name) return false
        if (section != other.section) return false

        return true
    }

    // Serialization
    fun toJsonString() = json.encodeToString(this)

    override fun hashCode(): Int {
        var result = name.hashCode()
        // A null section contributes 0, so a Source without a section hashes to 31 times its
        // name's hash.
        result = 31 * result + (section?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Source[name: $name, section: $section]"
    }

    // Parcelable
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match createFromParcel: name first, then section, which may be null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(section)
    }
}
