package app.reader.study

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.provider.BaseColumns
import app.cache.StudySessionStore
import app.content2.JsonMapper
import app.serialization.AppSerializers
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import org.pridara.duchinese.models.StudySession
import java.util.Date

object StudySessionSync {
    private fun sessionExists(context: Context, sessionId: String): Boolean {
        val cursor = context.contentResolver.query(
            StudySession.UriContract.CONTENT_URI,
            arrayOf(BaseColumns._ID),
            "session_id = ?",
            arrayOf(sessionId),
            null,
        )
        // A null cursor counts as no match; use closes the cursor once the rows are counted.
        return cursor?.use { it.count > 0 } ?: false
    }

    private fun buildDeleteOperation(sessionId: String): ContentProviderOperation =
        ContentProviderOperation
            .newDelete(StudySession.UriContract.CONTENT_URI)
            .withSelection("session_id = ?", arrayOf(sessionId))
            .build()

    private fun parseStudySession(sessionNode: JsonNode): StudySession? =
        try {
            // The Jackson node goes back to text because the decoder reads strings. Any failure
            // returns null, so the caller skips just that entry.
            AppSerializers.json.decodeFromString(StudySession.serializer(), sessionNode.toString())
        } catch (exception: Exception) {
            exception.printStackTrace()
            null
        }

    /** Serializes the unsynced study sessions into a JSON array. */
    fun exportStudySessions(context: Context): JsonNode {
        val sessions = StudySessionStore.from(context).getUnsyncedSessions()
        val sessionsArray = JsonNodeFactory.instance.arrayNode()

        for (session in sessions) {
            // Each session is encoded on its own. One that fails is left out and the rest are
            // still exported.
            try {
                val encoded = AppSerializers.json.encodeToString(StudySession.serializer(), session)
                // The string round trip turns the encoder's output into a Jackson tree that can be
                // added to the array.
                sessionsArray.add(JsonMapper.objectMapper().readTree(encoded))
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }

        return sessionsArray
    }

    /** Returns a cursor over the unsynced study sessions. */
    fun getStudySessionsCursor(context: Context): Cursor? =
        StudySessionStore.from(context).getUnsyncedCursor()

    /** Applies the server's study session truncation date, if present, to the local store. */
    fun applyTruncateMarker(context: Context, response: JsonNode) {
        try {
            // asText(null) gives null when the field is missing or JSON null, and then nothing is
            // purged.
            val truncateAt = response.path("study_sessions_truncate_at").asText(null)
            if (truncateAt != null) {
                // A value that fails to convert falls into the catch, so the store is left as it
                // was.
                val parsed = JsonMapper.objectMapper().convertValue(truncateAt, Date::class.java)
                StudySessionStore.from(context).purgeDeleted(parsed)
            }
        } catch (exception: Exception) {
            // Silently ignored
        }
    }

    /** Clears the needs_sync flag of the sessions in the cursor that were not changed after the deadline. */
    fun markSyncedBefore(cursor: Cursor?, batch: MutableList<ContentProviderOperation>, deadline: Date) {
        cursor?.let {
            // This rewinds the cursor so every row is read, even if the cursor was used before.
            it.moveToPosition(-1)

            while (it.moveToNext()) {
                val uuid = it.getString(it.getColumnIndexOrThrow("session_id"))
                // changed_at holds epoch milliseconds. after() is strict, so a session changed
                // exactly at the deadline is still marked synced.
                val changedAt = Date(it.getLong(it.getColumnIndexOrThrow("changed_at")))

                // Skip sessions changed after the deadline
                if (changedAt.after(deadline)) {
                    continue
                }

                val contentValues = ContentValues()
                contentValues.put("needs_sync", false)
                // Operations are only queued here; the caller applies the batch.
                batch.add(
                    ContentProviderOperation
                        .newUpdate(StudySession.UriContract.CONTENT_URI)
                        .withValues(contentValues)
                        .withSelection("session_id = ?", arrayOf(uuid))
                        .build(),
                )
            }
        }
    }

    /**
     * Adds batch operations that merge remote study sessions into the local database.
     * Deleted sessions are removed; new/updated sessions are inserted or updated.
     * @return true if the remote data was an array and was processed, false otherwise
     */
    fun applyRemoteSessions(
        context: Context,
        studySessionsNode: JsonNode,
        batch: MutableList<ContentProviderOperation>,
    ): Boolean {
        // Non-array input adds nothing to the batch.
        if (!studySessionsNode.isArray) {
            return false
        }

        // If an exception is thrown partway, operations already added stay in the batch even
        // though false is returned.
        try {
            for (sessionNode in studySessionsNode) {
                val session = parseStudySession(sessionNode)
                if (session == null) {
                    continue
                }

                var op: ContentProviderOperation

                // The delete is built without checking for the row; if none matches, it removes
                // nothing.
                if (session.isDeleted) {
                    // Remove session deleted remotely
                    op = buildDeleteOperation(session.id)
                } else {
                    val contentValues = session.toContentValues()
                    // Rows written from server data are stored as already synced.
                    contentValues.put("needs_sync", false)
                    // This checks the database as it is now, not the operations queued earlier.
                    // Two entries with the same new id in one response both become inserts.
                    if (sessionExists(context, session.id)) {
                        // Update existing session from remote
                        op = ContentProviderOperation
                            .newUpdate(StudySession.UriContract.CONTENT_URI)
                            .withValues(contentValues)
                            .withSelection("session_id = ?", arrayOf(session.id))
                            .build()
                    } else {
                        // Insert new session from remote
                        op = ContentProviderOperation
                            .newInsert(StudySession.UriContract.CONTENT_URI)
                            .withValues(contentValues)
                            .build()
                    }
                }

                batch.add(op)
            }
            return true
        } catch (exception: Exception) {
            exception.printStackTrace()
            return false
        }
    }

    /** Resets the local study session store. */
    fun resetStudySessions(context: Context) {
        StudySessionStore.from(context).reset()
    }
}
