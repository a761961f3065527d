/*
 * Reads and writes reading-session rows through the content provider and turns server data into
 * batched provider operations for syncing. Reads map cursor rows into UserReadingSession objects,
 * with changed_at as epoch milliseconds and booleans as 0/1 integers. Sync runs in steps:
 * queryUnsynced yields rows with needs_sync = 1, the caller sends them, buildMarkSynced queues
 * clearing of the flag, and applyServerSessions queues upserts keyed by uuid. The caller applies
 * the shared batch; save instead writes one session at once and then signals listeners.
 */
package app.cache

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.content2.JsonMapper
import com.fasterxml.jackson.databind.JsonNode
import java.util.Date
import org.pridara.duchinese.models.StudySession
import org.pridara.duchinese.models.UserReadingSession

class ReadingSessionSync {
    companion object {
        @Volatile private var instance: ReadingSessionSync? = null

        @JvmStatic
        fun getInstance(): ReadingSessionSync {
            // The unlocked volatile read serves callers once the instance exists; the second check
            // under the lock stops two threads that both saw null from each creating one.
            return instance ?: synchronized(this) {
                instance ?: ReadingSessionSync().also { instance = it }
            }
        }
    }

    private fun existsByUuid(context: Context, uuid: String): Boolean {
        val cursor = context.contentResolver.query(
            UserReadingSession.Contract.CONTENT_URI,
            arrayOf("_id"),
            "uuid = ?",
            arrayOf(uuid),
            null
        )
        // A null cursor counts as no match, so applyServerSessions then queues an insert.
        return cursor?.use { it.count > 0 } ?: false
    }

    private fun notifySessionChanged(context: Context) {
        // Observers of the StudySession URI are told, not those of the reading-session URI that
        // save writes.
        context.contentResolver.notifyChange(StudySession.UriContract.CONTENT_URI, null)
    }

    /**
     * Returns the open cursor unread; the caller owns and must close it, and can pass it to
     * buildMarkSynced.
     */
    fun queryUnsynced(context: Context): Cursor? {
        return context.contentResolver.query(
            UserReadingSession.Contract.CONTENT_URI,
            null,
            "needs_sync = 1",
            null, null
        )
    }

    fun getFirstActive(context: Context): UserReadingSession? {
        val cursor = context.contentResolver.query(
            UserReadingSession.Contract.CONTENT_URI,
            null,
            "is_deleted = 0",
            null,
            "read_at ASC"
        ) ?: return null

        // Rows come ordered by read_at ascending, so only the first non-deleted row is mapped; an
        // empty result gives null.
        return cursor.use { c ->
            if (!c.moveToFirst()) return null

            val uuidColumn = c.getColumnIndexOrThrow("uuid")
            val deletedColumn = c.getColumnIndexOrThrow("is_deleted")
            val readAtColumn = c.getColumnIndexOrThrow("read_at")
            val changedAtColumn = c.getColumnIndexOrThrow("changed_at")
            val needsSyncColumn = c.getColumnIndexOrThrow("needs_sync")

            UserReadingSession(
                uuid = c.getString(uuidColumn),
                isDeleted = c.getInt(deletedColumn) != 0,
                readAt = c.getString(readAtColumn),
                changedAt = Date(c.getLong(changedAtColumn)),
                needsSync = c.getInt(needsSyncColumn) != 0
            )
        }
    }

    /**
     * Both bounds are inclusive and deleted rows are left out; no sort order is asked for, and a
     * null cursor gives an empty list.
     */
    fun queryBetween(context: Context, from: String, to: String): List<UserReadingSession> {
        val cursor = context.contentResolver.query(
            UserReadingSession.Contract.CONTENT_URI,
            null,
            "read_at >= ? AND read_at <= ? AND is_deleted = 0",
            arrayOf(from, to),
            null
        ) ?: return emptyList()

        val sessions = mutableListOf<UserReadingSession>()
        cursor.use { c ->
            val uuidColumn = c.getColumnIndexOrThrow("uuid")
            val deletedColumn = c.getColumnIndexOrThrow("is_deleted")
            val readAtColumn = c.getColumnIndexOrThrow("read_at")
            val changedAtColumn = c.getColumnIndexOrThrow("changed_at")
            val needsSyncColumn = c.getColumnIndexOrThrow("needs_sync")

            while (c.moveToNext()) {
                sessions.add(
                    UserReadingSession(
                        uuid = c.getString(uuidColumn),
                        isDeleted = c.getInt(deletedColumn) != 0,
                        readAt = c.getString(readAtColumn),
                        changedAt = Date(c.getLong(changedAtColumn)),
                        needsSync = c.getInt(needsSyncColumn) != 0
                    )
                )
            }
        }
        return sessions
    }

    /**
     * Only queues the updates; the cursor is not closed here, and moveToFirst rewinds it even if
     * the caller already read through it.
     */
    fun buildMarkSynced(cursor: Cursor?, batch: ArrayList<ContentProviderOperation>, lastSyncTime: Date) {
        if (cursor == null || !cursor.moveToFirst()) return

        do {
            val uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"))
            val changedAt = Date(cursor.getLong(cursor.getColumnIndexOrThrow("changed_at")))

            // A row edited after the sync began keeps its flag for the next run: with lastSyncTime
            // at 5000 ms, a row changed at 5000 is cleared but one changed at 5001 is not.
            if (changedAt.time <= lastSyncTime.time) {
                batch.add(
                    ContentProviderOperation
                        .newUpdate(UserReadingSession.Contract.CONTENT_URI)
                        .withSelection("uuid = ?", arrayOf(uuid))
                        .withValue("needs_sync", 0)
                        .build()
                )
            }
        } while (cursor.moveToNext())
    }

    /**
     * Returns false only when the payload is not an array; otherwise true, even if every element
     * was skipped.
     */
    fun applyServerSessions(context: Context, serverData: JsonNode, batch: ArrayList<ContentProviderOperation>): Boolean {
        if (!serverData.isArray) {
            return false
        }

        for (node in serverData) {
            val serverUuid = node.path("uuid").asText()
            val serverDeleted = if (node.path("is_deleted").asBoolean(false)) 1 else 0
            val serverReadAt = node.path("read_at").asText()
            val serverChangedAt = node.path("changed_at")

            try {
                // A changed_at that cannot be converted throws, and the catch drops just this
                // element; so does a failing existence query below.
                val changedAt: Date = JsonMapper.getInstance().convertValue(serverChangedAt.asText(), Date::class.java)
                val values = ContentValues().apply {
                    put("uuid", serverUuid)
                    put("is_deleted", serverDeleted)
                    put("read_at", serverReadAt)
                    put("changed_at", changedAt.time)
                    // Rows taken from the server are already in sync, so the flag is cleared.
                    put("needs_sync", 0)
                }

                // The check reads the provider when the batch is built, not when it runs, so a
                // uuid repeated in one payload and not yet stored is queued as an insert each
                // time.
                if (existsByUuid(context, serverUuid)) {
                    batch.add(
                        ContentProviderOperation
                            .newUpdate(UserReadingSession.Contract.CONTENT_URI)
                            .withSelection("uuid = ?", arrayOf(serverUuid))
                            .withValues(values)
                            .build()
                    )
                } else {
                    batch.add(
                        ContentProviderOperation
                            .newInsert(UserReadingSession.Contract.CONTENT_URI)
                            .withValues(values)
                            .build()
                    )
                }
            } catch (e: Exception) {
                // Skip items that cannot be converted.
                continue
            }
        }

        return true
    }

    /**
     * Upserts by uuid: the _id lookup picks update or insert, then the sync and change signals go
     * out after either path.
     */
    fun save(context: Context, readingSession: UserReadingSession) {
        val values = readingSession.toContentValues()

        // Check if session exists
        val uuidSelection = "uuid = ?"
        val uuidArgs = arrayOf(readingSession.uuid)

        val cursor = context.contentResolver.query(
            UserReadingSession.Contract.CONTENT_URI,
            arrayOf("_id"),
            uuidSelection,
            uuidArgs,
            null
        )

        if (cursor != null && cursor.moveToFirst()) {
            // Session exists, update it
            context.contentResolver.update(
                UserReadingSession.Contract.CONTENT_URI,
                values,
                uuidSelection,
                uuidArgs
            )
            cursor.close()
        } else {
            // Session doesn't exist, insert it
            context.contentResolver.insert(UserReadingSession.Contract.CONTENT_URI, values)
            cursor?.close()
        }

        StorageNotificationHelper.postNeedSync()
        StorageNotificationHelper.postReadingSessionsChanged()
        notifySessionChanged(context)
    }
}
