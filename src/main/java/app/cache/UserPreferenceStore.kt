/*
 * Keeps key/value preference rows in a content provider and tracks which ones still need to reach
 * the server. Local writes through putLocalPreference and updatePreference set needs_sync to 1,
 * stamp changed_at, post a need-sync notice and notify observers of the URI. During a sync,
 * getUnsyncedRows supplies the pending rows, and collectSyncedOperations clears the flag on those
 * the server has already seen. applyServerPreferences turns server entries into inserts or updates
 * with the flag cleared. Both sync methods only append to the caller's batch, so nothing changes
 * until the caller applies it.
 */
package app.cache

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.content2.JsonMapper
import com.fasterxml.jackson.databind.JsonNode
import java.util.ArrayList
import java.util.Date
import org.pridara.duchinese.models.UserPreference

class UserPreferenceStore private constructor(private val context: Context) {

    /**
     * Counts rows whether or not is_deleted is set, so a deleted key still counts as present.
     */
    private fun hasKey(key: String): Boolean {
        val cursor = context.contentResolver.query(
            UserPreference.Contract.CONTENT_URI,
            arrayOf("_id"),
            "key = ?",
            arrayOf(key),
            null
        )
        // A null cursor is treated as the key being absent.
        return cursor?.use { it.count > 0 } ?: false
    }

    // Stores the value for an existing entry and flags it as pending sync.
    fun updatePreference(key: String, value: String) {
        // A missing key changes nothing and sends no notice; putLocalPreference is the method that
        // inserts.
        val existing = context.contentResolver.query(
            UserPreference.Contract.CONTENT_URI, arrayOf("_id"), "key = ?", arrayOf(key), null
        )
        if (existing != null && existing.moveToFirst()) {
            val values = ContentValues().apply {
                put("value", value)
                // Writing a value also clears a previous deletion.
                put("is_deleted", 0)
                put("changed_at", Date().time)
                put("needs_sync", 1)
            }
            context.contentResolver.update(UserPreference.Contract.CONTENT_URI, values, "key = ?", arrayOf(key))
            existing.close()
            StorageNotificationHelper.postNeedSync()
            notifyChanged()
        } else {
            existing?.close()
        }
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    fun getUnsyncedRows(): Cursor? {
        return context.contentResolver.query(
            UserPreference.Contract.CONTENT_URI,
            null,
            "needs_sync = 1",
            null,
            null
        )
    }

    /**
     * Rows marked deleted are filtered out, so a deleted key reads the same as a missing one and
     * returns null.
     */
    fun getValue(key: String): String? {
        val cursor = context.contentResolver.query(
            UserPreference.Contract.CONTENT_URI, arrayOf("value"), "key = ? AND is_deleted = 0", arrayOf(key), null
        )
        cursor?.use {
            if (it.moveToFirst()) return it.getString(it.getColumnIndexOrThrow("value"))
        }
        return null
    }

    /**
     * Leaves the cursor open for the caller. A row edited after the sync started keeps its flag:
     * with lastSyncTime 1500, a row changed at 1000 is cleared, while one changed at 2000 stays
     * pending for the next sync.
     */
    fun collectSyncedOperations(cursor: Cursor?, batch: ArrayList<ContentProviderOperation>, lastSyncTime: Date) {
        if (cursor == null || !cursor.moveToFirst()) return
        do {
            val key = cursor.getString(cursor.getColumnIndexOrThrow("key"))
            val changedAt = cursor.getLong(cursor.getColumnIndexOrThrow("changed_at"))
            if (changedAt <= lastSyncTime.time) {
                batch.add(
                    ContentProviderOperation.newUpdate(UserPreference.Contract.CONTENT_URI)
                        .withSelection("key = ?", arrayOf(key))
                        .withValue("needs_sync", 0)
                        .build()
                )
            }
        } while (cursor.moveToNext())
    }

    /**
     * Returns false only when the payload is not a JSON array. Server rows arrive with needs_sync
     * 0, so they never echo back as local changes.
     */
    fun applyServerPreferences(serverData: JsonNode, batch: ArrayList<ContentProviderOperation>): Boolean {
        if (!serverData.isArray) return false
        for (entry in serverData) {
            // Missing fields read as empty strings through path and asText rather than throwing.
            val key = entry.path("key").asText()
            val value = entry.path("value").asText()
            val isDeleted = entry.path("is_deleted").asBoolean(false)
            val changedAtNode = entry.path("changed_at")

            try {
                // An entry whose changed_at cannot be converted to a Date goes to the catch block
                // and is skipped, and the rest of the array is still processed.
                val changedAt = JsonMapper.json().convertValue<Date>(changedAtNode.asText(), Date::class.java)
                val values = ContentValues().apply {
                    put("key", key)
                    put("value", value)
                    put("is_deleted", if (isDeleted) 1 else 0)
                    put("changed_at", changedAt.time)
                    put("needs_sync", 0)
                }
                // The check reads the database, not the batch, so two entries with the same new
                // key both become inserts.
                if (hasKey(key)) {
                    batch.add(
                        ContentProviderOperation.newUpdate(UserPreference.Contract.CONTENT_URI)
                            .withSelection("key = ?", arrayOf(key))
                            .withValues(values)
                            .build()
                    )
                } else {
                    batch.add(
                        ContentProviderOperation.newInsert(UserPreference.Contract.CONTENT_URI)
                            .withValues(values)
                            .build()
                    )
                }
            } catch (_: Exception) {
                continue
            }
        }
        return true
    }

    /**
     * Inserts or updates depending on whether the key exists, and in both cases sends the
     * need-sync notice and change notification.
     */
    fun putLocalPreference(key: String, value: String) {
        val values = ContentValues().apply {
            put("key", key)
            put("value", value)
            put("is_deleted", 0)
            put("changed_at", Date().time)
            put("needs_sync", 1)
        }
        val existing = context.contentResolver.query(
            UserPreference.Contract.CONTENT_URI, arrayOf("_id"), "key = ?", arrayOf(key), null
        )
        if (existing != null && existing.moveToFirst()) {
            context.contentResolver.update(UserPreference.Contract.CONTENT_URI, values, "key = ?", arrayOf(key))
            existing.close()
        } else {
            context.contentResolver.insert(UserPreference.Contract.CONTENT_URI, values)
            existing?.close()
        }
        StorageNotificationHelper.postNeedSync()
        notifyChanged()
    }

    private fun notifyChanged() {
        context.contentResolver.notifyChange(UserPreference.Contract.CONTENT_URI, null)
    }

    companion object {
        /**
         * Volatile makes an instance published inside the lock visible to the unlocked fast-path
         * read.
         */
        @Volatile
        private var instance: UserPreferenceStore? = null

        @JvmStatic
        fun getInstance(context: Context): UserPreferenceStore {
            val existing = instance
            if (existing != null) {
                return existing
            }

            // Checks again under the lock so two threads racing past the first check do not both
            // construct a store.
            synchronized(this) {
                var entity = instance
                if (entity == null) {
                    // Holds the application context rather than the caller's, so the singleton
                    // does not keep an activity alive.
                    entity = UserPreferenceStore(context.applicationContext)
                    instance = entity
                }
                return entity
            }
        }
    }
}
