/*
 * Persists study sessions as rows behind the StudySession content URI, reading and writing them
 * through the app's ContentResolver. Writes go through toContentValues, which flags each row for
 * sync and stores the optional list document and collection as JSON text. Reads go through
 * querySessions, which maps each cursor row with readSession and skips rows it cannot map.
 * Deletion is soft until the row is synced, after which purgeDeleted can remove it. Every mutation
 * calls notifyChanged, which wakes the observers that observeSessions registers.
 */
package app.cache

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.pridara.duchinese.models.StudySession
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument
import app.serialization.AppSerializers
import app.reader.study.SessionStore2
import java.util.Date

open class StudySessionStore private constructor(
    private val context: Context
) : SessionStore2 {

    companion object {
        @Volatile
        private var instance: StudySessionStore? = null

        @JvmStatic
        fun from(context: Context): StudySessionStore {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside synchronized stops two threads from each creating one.
            // Only the application context is kept, so no Activity is held for the life of the
            // process.
            return instance ?: synchronized(this) {
                instance ?: StudySessionStore(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Builds a complete row for insert or update. Dates are stored as epoch milliseconds, and
     * needs_sync is always 1, so every saved session shows up in getUnsyncedSessions until
     * something clears it.
     */
    private fun toContentValues(studySession: StudySession): ContentValues {
        return ContentValues().apply {
            put("session_id", studySession.id)
            put("document_type", studySession.documentType.wireValue)
            put("document_id", studySession.documentId)
            put("collection_document_index", studySession.collectionDocumentIndex)
            put("start_time", studySession.startTime)
            put("changed_at", studySession.changedAt.time)
            put("studied_at", studySession.studiedAt.time)
            // Stored as 1 or 0, and readSession treats only 1 as deleted.
            put("is_deleted", if (studySession.isDeleted) 1 else 0)
            put("needs_sync", 1)

            // A serialization failure stores null instead of failing the whole save, and so does a
            // missing list document.
            studySession.listDocument?.let { doc ->
                try {
                    val listDocJson = AppSerializers.json.encodeToString(ListDocument.serializer(), doc)
                    put("list_document_json", listDocJson)
                } catch (_: Exception) {
                    putNull("list_document_json")
                }
            } ?: putNull("list_document_json")

            studySession.collection?.let { coll ->
                try {
                    // The collection is stored together with the session's documents
                    coll.documents = studySession.collectionDocuments ?: emptyList()
                    // The collection JSON therefore carries the session's document list, which
                    // readSession hands back as collectionDocuments.
                    val collJson = AppSerializers.json.encodeToString(CRCollection.serializer(), coll)
                    put("collection_json", collJson)
                } catch (_: Exception) {
                    putNull("collection_json")
                }
            } ?: putNull("collection_json")
        }
    }

    /**
     * Returns null for any row that lacks a required column or fails to map, so querySessions
     * drops that row instead of failing the whole query. The two JSON columns are optional: a
     * missing column, SQL null, blank text or unparsable JSON each leave that field null.
     */
    private fun Cursor.readSession(): StudySession? {
        return try {
            val sessionIdIndex = getColumnIndexOrThrow("session_id")
            @Suppress("UNUSED_VARIABLE")
            val sessionId = getString(sessionIdIndex)

            val documentTypeIndex = getColumnIndexOrThrow("document_type")
            val sessionDocumentType = getString(documentTypeIndex)

            val documentIdIndex = getColumnIndexOrThrow("document_id")
            val sessionDocumentId = getString(documentIdIndex)

            val collectionIndexIndex = getColumnIndexOrThrow("collection_document_index")
            val sessionCollectionDocumentIndex = getInt(collectionIndexIndex)

            val startTimeIndex = getColumnIndexOrThrow("start_time")
            val sessionStartTime = getDouble(startTimeIndex)

            val changedAtMillis = getLong(getColumnIndexOrThrow("changed_at"))
            // changed_at and studied_at hold epoch milliseconds, as written by toContentValues and
            // deleteSession.
            val sessionChangedAt = Date(changedAtMillis)

            val studiedAtMillis = getLong(getColumnIndexOrThrow("studied_at"))
            val sessionStudiedAt = Date(studiedAtMillis)

            val isDeletedIndex = getColumnIndexOrThrow("is_deleted")
            val sessionIsDeleted = getInt(isDeletedIndex) == 1

            // getColumnIndex, unlike getColumnIndexOrThrow, returns -1 for an absent column, and
            // the >= 0 check turns that into "no list document".
            var listDoc: ListDocument? = null
            val listDocIndex = getColumnIndex("list_document_json")
            if (listDocIndex >= 0 && !isNull(listDocIndex)) {
                val listDocJson = getString(listDocIndex)
                if (!listDocJson.isNullOrBlank()) {
                    try {
                        listDoc = AppSerializers.json.decodeFromString(ListDocument.serializer(), listDocJson)
                    } catch (_: Exception) {
                        // Leave null
                    }
                }
            }

            var coll: CRCollection? = null
            val collIndex = getColumnIndex("collection_json")
            if (collIndex >= 0 && !isNull(collIndex)) {
                val collJson = getString(collIndex)
                if (!collJson.isNullOrBlank()) {
                    try {
                        coll = AppSerializers.json.decodeFromString(CRCollection.serializer(), collJson)
                    } catch (_: Exception) {
                        // Leave null
                    }
                }
            }

            val sessionDocType = StudySession.DocumentType.fromValue(sessionDocumentType)

            return StudySession(
                documentType = sessionDocType,
                documentId = sessionDocumentId,
                collectionDocumentIndex = sessionCollectionDocumentIndex,
                startTime = sessionStartTime,
                changedAt = sessionChangedAt,
                studiedAt = sessionStudiedAt,
                isDeleted = sessionIsDeleted,
                listDocument = listDoc,
                collection = coll,
                collectionDocuments = coll?.documents
            )
        } catch (e: Exception) {
            // Logs the failure and yields null, which makes the caller skip this row.
            e.printStackTrace()
            null
        }
    }

    /**
     * A null cursor from the resolver counts as "not found", which sends saveSession down the
     * insert path.
     */
    private fun sessionExists(sessionId: String): Boolean {
        context.contentResolver.query(
            StudySession.UriContract.CONTENT_URI,
            arrayOf("_id"),
            "session_id = ?",
            arrayOf(sessionId),
            null
        )?.use { cursor ->
            return cursor.count > 0
        }
        return false
    }

    /**
     * readSession requires every one of these columns except the two JSON ones.
     */
    private fun sessionColumns(): Array<String> {
        return arrayOf(
            "_id",
            "session_id",
            "document_type",
            "document_id",
            "collection_document_index",
            "start_time",
            "changed_at",
            "studied_at",
            "is_deleted",
            "needs_sync",
            "list_document_json",
            "collection_json"
        )
    }

    private fun notifyChanged() {
        context.contentResolver.notifyChange(StudySession.UriContract.CONTENT_URI, null)
    }

    /**
     * Chooses between update and insert with a prior existence query on session_id. For example,
     * saving session "abc" a second time updates the existing row instead of adding a duplicate.
     */
    override fun saveSession(studySession: StudySession) {
        val values = toContentValues(studySession)

        if (sessionExists(studySession.id)) {
            context.contentResolver.update(
                StudySession.UriContract.CONTENT_URI,
                values,
                "session_id = ?",
                arrayOf(studySession.id)
            )
        } else {
            context.contentResolver.insert(StudySession.UriContract.CONTENT_URI, values)
        }

        // NeedSync is posted asynchronously, so it may be delivered after the content observers
        // have already fired.
        StorageNotificationHelper.postNeedSync()
        notifyChanged()
    }

    override fun deleteSession(sessionId: String) {
        // Soft delete: the row is kept until the deletion has been synced
        val values = ContentValues().apply {
            put("is_deleted", 1)
            put("needs_sync", 1)
            // Bumping changed_at marks the deletion as the newest change. If no row has this id,
            // nothing is updated, but both notifications still fire.
            put("changed_at", System.currentTimeMillis())
        }

        context.contentResolver.update(
            StudySession.UriContract.CONTENT_URI,
            values,
            "session_id = ?",
            arrayOf(sessionId)
        )

        StorageNotificationHelper.postNeedSync()
        notifyChanged()
    }

    /**
     * Soft-deleted rows are excluded, and the most recently studied sessions come first.
     */
    override fun getAllSessions(): List<StudySession> {
        return querySessions(
            selection = "is_deleted = 0",
            sort = "studied_at DESC"
        )
    }

    /**
     * Unlike getAllSessions, this includes soft-deleted rows, so deletions can also reach sync.
     */
    open fun getUnsyncedSessions(): List<StudySession> {
        return querySessions("needs_sync = 1", null)
    }

    /**
     * The cursor may be null, and the caller owns it and must close it.
     */
    fun getUnsyncedCursor(): Cursor? {
        return context.contentResolver.query(
            StudySession.UriContract.CONTENT_URI,
            sessionColumns(),
            "needs_sync = 1",
            null,
            null
        )
    }

    /**
     * Without a cutoff, only deletions already synced (needs_sync = 0) are removed. With a cutoff,
     * any row studied before it is also removed, whatever its sync or delete state. For example, a
     * cutoff of 1000000 ms removes a row with studied_at 999999 even when needs_sync is 1.
     */
    open fun purgeDeleted(olderThan: Date?) {
        val selection: String
        val selectionArgs: Array<String>?

        if (olderThan != null) {
            selection = "((is_deleted = 1 AND needs_sync = 0) OR (studied_at < ?))"
            // The cutoff is passed as the millisecond count in text form and compared against the
            // stored studied_at millis.
            selectionArgs = arrayOf(olderThan.time.toString())
        } else {
            selection = "is_deleted = 1 AND needs_sync = 0"
            selectionArgs = null
        }

        context.contentResolver.delete(
            StudySession.UriContract.CONTENT_URI,
            selection,
            selectionArgs
        )

        notifyChanged()
    }

    /**
     * Removes every row, including unsynced ones, and posts no NeedSync.
     */
    override fun reset() {
        context.contentResolver.delete(StudySession.UriContract.CONTENT_URI, null, null)
        notifyChanged()
    }

    /**
     * Each collector of this cold flow registers its own observer.
     */
    override fun observeSessions(): Flow<Unit> = sessionChanges

    // Emits once on collection and again on every change to the sessions table
    private val sessionChanges: Flow<Unit> = callbackFlow<Unit> {
        // Because the handler is bound to the main looper, onChange, and so the send, runs on the
        // main thread.
        val handler = Handler(Looper.getMainLooper())
        val observer = SessionChangeObserver(this, handler)
        // With true, changes to URIs below the content URI also trigger the observer.
        context.contentResolver.registerContentObserver(
            StudySession.UriContract.CONTENT_URI,
            true,
            observer
        )
        trySend(Unit)
        // Keeps the producer open until the collector cancels, then unregisters the observer.
        // callbackFlow fails if its block ends without awaitClose.
        awaitClose {
            context.contentResolver.unregisterContentObserver(observer)
        }
    }

    /**
     * Selections here never use arguments. A null cursor yields an empty list.
     */
    private fun querySessions(selection: String?, sort: String?): List<StudySession> {
        val sessions = mutableListOf<StudySession>()
        context.contentResolver.query(
            StudySession.UriContract.CONTENT_URI,
            sessionColumns(),
            selection,
            null,
            sort
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                cursor.readSession()?.let { sessions.add(it) }
            }
        }
        return sessions
    }
}
