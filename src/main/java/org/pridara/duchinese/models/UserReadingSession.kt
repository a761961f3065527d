/*
 * Models one reading session keyed by uuid, read and written as JSON by Jackson, and flattens it
 * into ContentValues whose keys match the JSON field names plus needs_sync.
 */
package org.pridara.duchinese.models

import android.content.ContentValues
import android.net.Uri
import androidx.annotation.Keep
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

@Keep
data class UserReadingSession(
        @JsonProperty("uuid")
        val uuid: String,
        @JsonProperty("is_deleted")
        val isDeleted: Boolean = false,
        @JsonProperty("read_at")
        val readAt: String,
        @JsonProperty("changed_at")
        val changedAt: Date = Date(),
        @JsonIgnore
        val needsSync: Boolean = true
) {

    object Contract {
        @JvmField
        val CONTENT_URI: Uri = Uri.parse("content://org.pridara.duchinese.provider/reading_sessions")
    }

    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("uuid", uuid)
        // Booleans are stored as integers, so isDeleted true becomes 1 and false becomes 0.
        values.put("is_deleted", if (isDeleted) 1 else 0)
        values.put("read_at", readAt)
        // The date is stored as epoch milliseconds from Date.time.
        values.put("changed_at", changedAt.time)
        // needsSync is skipped in JSON but written here, so the row keeps its local sync flag.
        values.put("needs_sync", if (needsSync) 1 else 0)
        return values
    }
}
