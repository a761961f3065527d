/*
 * Models one key/value preference with a soft-delete flag and change time, read and written as
 * JSON by Jackson, and holds the content URI for stored preference rows.
 */
package org.pridara.duchinese.models

import android.net.Uri
import androidx.annotation.Keep
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

/**
 * needsSync defaults to true and is left out of JSON, so it stays a local flag.
 */
@Keep
data class UserPreference(
        @JsonProperty("key")
        val key: String,
        @JsonProperty("value")
        val value: String,
        @JsonProperty("is_deleted")
        val isDeleted: Boolean = false,
        @JsonProperty("changed_at")
        val changedAt: Date = Date(),
        @JsonIgnore
        val needsSync: Boolean = true
) {

    object Contract {
        @JvmField
        val CONTENT_URI: Uri = Uri.parse("content://org.pridara.duchinese.provider/user_preferences")
    }
}
