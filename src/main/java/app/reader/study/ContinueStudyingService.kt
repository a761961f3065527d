/*
 * Keeps the unfinished study sessions behind the continue-studying list. It pairs a SessionStore2
 * that holds sessions with a ReadStore that says which lessons are read. A session is either
 * multi-lesson, tied to a CRCollection and a position in it, or a single listDocument. refresh and
 * saveSession drop sessions whose lessons are all read, and getContinueStudyingItems turns the
 * rest into items pointing at the lesson to open next. migrateLegacyStudies turns a
 * CurrentStudies.json file into a session through saveSession, and obtain hands out one shared
 * instance.
 */
package app.reader.study

import android.content.Context
import android.util.Log
import app.cache.ReadStore
import app.cache.StudySessionStore
import app.serialization.AppSerializers
import java.io.File
import kotlinx.coroutines.flow.Flow
import org.pridara.duchinese.models.ContinueStudyingItem
import org.pridara.duchinese.models.StudySession
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.JsonCurrentStudies

/**
 * Built only by obtain, so every caller shares one store pair.
 */
class ContinueStudyingService private constructor(
    private val saveService: SessionStore2,
    private val lessonStore: ReadStore,
) : ContinueStudyingDataSource {
    override fun getSessionEvents(): Flow<Unit> = saveService.observeSessions()

    override fun removeSession(sessionId: String) {
        saveService.deleteSession(sessionId)
    }

    /**
     * Removes sessions that are done: a multi-lesson session when its collection is complete, and
     * a single-lesson one when its lesson is read. A multi-lesson session with no collection is
     * kept, and so is a single-lesson one with no listDocument.
     */
    override fun refresh() {
        val sessions = saveService.getAllSessions()

        for (session in sessions) {
            if (session.isMultiLesson) {
                session.collection?.let { collection ->
                    if (isCollectionComplete(collection, lessonStore)) {
                        saveService.deleteSession(session.id)
                    }
                }
            } else {
                val lesson = session.listDocument ?: continue

                if (lessonStore.isRead(lesson.identifier)) {
                    saveService.deleteSession(session.id)
                }
            }
        }
    }

    /**
     * Complete only when the collection has documents, every one is read and their count equals
     * totalLessonsCount. With 10 lessons in total but 8 documents loaded, reading all 8 still
     * leaves it incomplete, and an empty list never counts.
     */
    private fun isCollectionComplete(
        collection: CRCollection,
        lessonStore: ReadStore,
    ) = collection.documents.isNotEmpty() &&
        collection.documents.all { lessonStore.isRead(it.identifier) } &&
        collection.totalLessonsCount == collection.documents.size

    /**
     * Keeps the store's order and drops sessions for which buildContinueItem finds no lesson.
     */
    override fun getContinueStudyingItems(): List<ContinueStudyingItem> {
        val sessions = buildList {
            for (session in saveService.getAllSessions()) {
                buildContinueItem(session)?.let(::add)
            }
        }
        return sessions
    }

    private fun buildContinueItem(session: StudySession): ContinueStudyingItem? {
        val documents = session.collection?.documents
        // Counts every read document in the collection, including those before the saved index;
        // stays 0 for single-lesson sessions.
        var totalFinished = 0

        val (sessionToUse, document) = if (!documents.isNullOrEmpty()) {
            val targetDocumentIndex = session.collectionDocumentIndex

            var firstUnfinishedIndex: Int? = null
            var hasFoundUnfinished = false
            var furthestUnlockedIndex = 0
            var isContiguous = true

            for ((index, doc) in documents.withIndex()) {
                val isRead = lessonStore.isRead(doc.identifier)
                if (isRead) {
                    totalFinished++
                } else if (!hasFoundUnfinished) {
                    firstUnfinishedIndex = index
                    hasFoundUnfinished = true
                }

                // From the saved index, furthestUnlockedIndex advances over read documents and
                // stops on the first unread one, or at the last document. With reads [R, R, R, U,
                // R] and a saved index of 1, it moves to 1, 2 and 3 and stops at 3.
                if (index >= targetDocumentIndex && isContiguous) {
                    furthestUnlockedIndex = index
                    if (!isRead) isContiguous = false
                }
            }

            when {
                // The saved lesson has been read, so the item jumps to the lesson where the scan
                // stopped and clears the start time; in the example above that is index 3.
                furthestUnlockedIndex != targetDocumentIndex -> {
                    session.copy(startTime = 0.0) to documents.getOrNull(furthestUnlockedIndex)
                }
                // The saved lesson is still unread and a start time is recorded, so it resumes as
                // saved.
                session.startTime > 0 -> session to documents.getOrNull(furthestUnlockedIndex)
                // The saved lesson is unread and has no start time, so the item opens the first
                // unread lesson of the whole collection, which can lie before the saved index,
                // again with a cleared start time.
                firstUnfinishedIndex != null && hasFoundUnfinished -> {
                    session.copy(startTime = 0.0) to documents.getOrNull(firstUnfinishedIndex)
                }
                else -> session to documents.getOrNull(session.collectionDocumentIndex)
            }
        } else {
            // Without collection documents the session stands for a single listDocument; if that
            // is missing too, there is no item.
            session to (session.listDocument ?: return null)
        }

        // An index outside the collection leaves nothing to continue
        if (document == null) return null

        return ContinueStudyingItem(sessionToUse, document, totalFinished)
    }

    /**
     * Returns true only after a legacy session has been passed to saveSession. The file is deleted
     * when it can't be parsed, holds no study, is finished, or when any step throws, so a later
     * call stops at the existence check.
     */
    fun migrateLegacyStudies(context: Context): Boolean {
        val legacyFile = File(context.filesDir, "CurrentStudies.json")

        if (!legacyFile.exists()) {
            Log.d(RTAG, "No legacy CurrentStudies.json file found")
            return false
        }

        try {
            val jsonString = legacyFile.readText()

            val currentStudies = try {
                AppSerializers.json.decodeFromString<JsonCurrentStudies>(jsonString)
            } catch (e: Exception) {
                Log.w(RTAG, "Failed to parse legacy CurrentStudies.json: ${e.message}")
                legacyFile.delete()
                return false
            }

            var isFinished = false
            val hasStudies = currentStudies.course != null || currentStudies.lesson != null

            if (hasStudies) {
                val course = currentStudies.course
                val documents = currentStudies.courseDocuments

                if (course != null && documents != null) {
                    isFinished = true

                    // A saved index at or past the end leaves isFinished true unless
                    // totalLessonsCount exceeds the number of documents loaded.
                    for (index in currentStudies.courseDocumentIndex until documents.size) {
                        val document = documents[index]

                        if (!lessonStore.isRead(document.identifier)) {
                            isFinished = false

                            break
                        }
                    }

                    if (course.totalLessonsCount > documents.size) {
                        isFinished = false
                    }
                } else {
                    val lesson = currentStudies.lesson

                    isFinished = lesson?.let { lessonStore.isRead(it.identifier) } ?: true
                }
            }

            if (!hasStudies) {
                Log.d(RTAG, "No current studies to migrate")
                legacyFile.delete()
                return false
            }

            if (isFinished) {
                Log.d(RTAG, "Legacy studies are finished, not migrating")
                legacyFile.delete()
                return false
            }

            val course = currentStudies.course
            val documents = currentStudies.courseDocuments

            if (course != null && documents != null) {
                // Storing the documents on the course lets the completeness check in saveSession
                // see them.
                course.documents = documents

                val session = StudySession(
                    collection = course,
                    collectionDocuments = documents,
                    collectionDocumentIndex = currentStudies.courseDocumentIndex,
                    startTime = currentStudies.startTime.toDouble(),
                )

                saveSession(session)
                Log.d(RTAG, "Migrated collection study session: ${session.id}")
            } else {
                val lesson = currentStudies.lesson ?: run {
                    Log.w(RTAG, "Legacy data has no course or lesson")
                    return false
                }

                val session = StudySession(
                    listDocument = lesson,
                    startTime = currentStudies.startTime.toDouble(),
                )

                saveSession(session)
                Log.d(RTAG, "Migrated lesson study session: ${session.id}")
            }

            if (legacyFile.delete()) {
                Log.d(RTAG, "Successfully deleted legacy CurrentStudies.json file")
            } else {
                Log.w(RTAG, "Failed to delete legacy CurrentStudies.json file")
            }

            return true
        } catch (e: Exception) {
            Log.e(RTAG, "Failed to migrate legacy current studies", e)

            try {
                legacyFile.delete()
            } catch (deleteError: Exception) {
                Log.e(RTAG, "Failed to delete legacy file after error", deleteError)
            }

            return false
        }
    }

    fun resetStorage() {
        saveService.reset()
    }

    /**
     * Saves or deletes by id according to progress. Sessions with no collection or lesson are
     * saved, and complete or read ones are deleted. A lesson from a STORY collection is neither
     * saved nor deleted.
     */
    fun saveSession(studySession: StudySession) {
        val shouldSaveSession = if (studySession.isMultiLesson) {
            val collection = studySession.collection

            if (collection == null) {
                true
            } else {
                !isCollectionComplete(collection, lessonStore)
            }
        } else {
            val lesson = studySession.listDocument

            if (lesson == null) {
                true
            } else {
                val isLessonFromStory = lesson.collection?.type == CRCollection.Type.STORY

                if (isLessonFromStory) {
                    Log.d(RTAG, "Skipping study session save for story chapter without course context")
                    return
                }

                !lessonStore.isRead(lesson.identifier)
            }
        }

        if (shouldSaveSession) {
            saveService.saveSession(studySession)
        } else {
            saveService.deleteSession(studySession.id)
        }
    }

    companion object {
        @Volatile private var instance: ContinueStudyingService? = null

        fun obtain(context: Context): ContinueStudyingService =
            instance ?: synchronized(this) {
                val appContext = context.applicationContext
                val saveService = StudySessionStore.from(appContext)
                val lessonStore = ReadStore.getInstance(appContext)

                // Checked again under the lock so that two first calls racing each other still
                // create only one instance.
                instance ?: ContinueStudyingService(saveService, lessonStore).also {
                    instance = it
                }
            }
    }
}

private const val RTAG = "ReaderContinueStudying"
