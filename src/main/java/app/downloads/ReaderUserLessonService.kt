/*
 * Tracks per-user download, bookmark and read state for lessons and collections by delegating to a
 * favorites store, a read store and a media cache, each obtained from the context once at
 * construction. Query methods such as getDownloadState and getLessonsByType read the stores
 * directly, while markLessons copies stored state onto the flags of lesson objects for display.
 * Toggle methods write to the stores first and only then change the object's flags; downloadLesson
 * reports progress through a callback instead. Successful bookmark and download changes are
 * announced on NotificationCenter from a background coroutine scope.
 */
package app.downloads

import android.content.Context
import android.database.Cursor
import app.cache.CollectionStore
import app.cache.FavoriteStore
import app.cache.ReadStore
import app.content2.MediaCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.notifications.Notification2
import app.notifications.NotificationCenter
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.JsonFavorite
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.json.Studiable

/**
 * Created only through getInstance, so all callers share one instance and its stores.
 */
class ReaderUserLessonService private constructor(context: Context) : DownloadManager {

    private val downloadRepository: FavoriteStore =
        FavoriteStore.getInstance(context)
    private val readStatus: ReadStore =
        ReadStore.getInstance(context)
    private val mediaCache: MediaCache =
        MediaCache.getInstance(context)

    /**
     * SupervisorJob keeps one failed notification post from cancelling the scope for later
     * launches; Dispatchers.Default moves posting off the caller's thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Collections and lessons use separate store checks; any other Studiable is left unchanged.
     */
    private fun applyDownloadState(lesson: Studiable) {
        when (lesson) {
            is ListDocument -> {
                lesson.isDownload = downloadRepository.isLessonDownloaded(lesson)
            }
            is CRCollection -> {
                lesson.isDownload = downloadRepository.isCourseDownloaded(lesson)
            }
        }
    }

    private fun applyBookmarkState(lesson: Studiable) {
        when (lesson) {
            is ListDocument -> {
                if (downloadRepository.isLessonFavorite(lesson)) {
                    lesson.isFavorite = downloadRepository.isLessonFavorite(lesson)
                } else {
                    lesson.isFavorite = downloadRepository.isLessonFavorite(lesson)
                }
            }
            is CRCollection -> {
                lesson.isFavorite = downloadRepository.isCourseFavorite(lesson)
            }
        }
    }

    /**
     * Only lessons carry read state; collections pass through untouched.
     */
    private fun applyReadState(lesson: Studiable) {
        if (lesson is ListDocument) {
            lesson.hasRead = readStatus.isRead(lesson.identifier)
        }
    }

    override fun downloadCollection(
        collection: CRCollection,
        lessons: List<ListDocument>
    ): Boolean {
        return downloadRepository.downloadCourse(collection, lessons)
    }

    /**
     * Looks up by identifier alone, so lessons and collections share one check here.
     */
    override fun isBookmarked(lesson: Studiable): Boolean {
        return downloadRepository.isFavoriteIdentifier(lesson.identifier)
    }

    /**
     * Reads only the first row, starting at column 0; the cursor is closed on both paths, and a
     * null or empty cursor yields null.
     */
    override fun findCollection(id : String?): CRCollection? {
        val cursor: Cursor? = downloadRepository.courseCursor(id)
        if (cursor != null && cursor.moveToFirst()) {
            val collection = CollectionStore.fromCursor(cursor, 0)
            cursor.close()
            return collection
        } else {
            cursor?.close()
            return null
        }
    }

    /**
     * Rows come back in cursor order, and each row's document type picks whether it is rebuilt as
     * a lesson or a collection, so one list can mix both. A null cursor gives an empty list; use
     * closes the cursor even if parsing throws.
     */
    override fun getLessonsByType(type: LessonListType): List<Studiable> {
        val lessonList = mutableListOf<Studiable>()

        val lessonCursor: Cursor? = when (type) {
            LessonListType.DOWNLOADED -> downloadRepository.downloadsCursor()
            LessonListType.BOOKMARKED -> downloadRepository.favoritesCursor()
        }

        lessonCursor?.use { cursor ->
            while (cursor.moveToNext()) {
                val favorite = FavoriteStore.favoriteFromCursor(cursor)
                when (favorite.documentType) {
                    JsonFavorite.DocumentType.LESSON -> {
                        val lesson = FavoriteStore.lessonFromCursor(cursor)
                        lessonList.add(lesson)
                    }
                    JsonFavorite.DocumentType.COURSE -> {
                        val course = FavoriteStore.collectionFromCursor(cursor)
                        lessonList.add(course)
                    }
                    JsonFavorite.DocumentType.UNKNOWN -> {
                        TODO()
                    }
                }
            }
        }

        return lessonList
    }

    override fun getDownloadState( studiable: Studiable): DownloadState {
        var downloaded : Boolean
        // This when has no else, so it compiles only because ListDocument and CRCollection cover
        // every Studiable. downloaded is therefore assigned on every path.
        when (studiable) {
            is ListDocument -> {
                downloaded = this.downloadRepository.isLessonDownloaded(studiable)
            }
            is CRCollection -> {
                downloaded = downloadRepository.isCourseDownloaded(studiable)
            }
        }

        if (downloaded) {
            return DownloadState.downloaded
        } else {
            return DownloadState.notDownloaded
        }
    }

    /**
     * Worked example: a downloaded collection with lessons [downloaded, notDownloaded] gives
     * notDownloaded, since the second lesson fails the check below; the same lessons under a
     * not-downloaded collection give notDownloaded from the collection itself.
     */
    override fun getCollectionDownloadState(
        collection: CRCollection,
        lessons: List<ListDocument>
    ): DownloadState {
        // Without lessons, only return the collection's own download state
        if (lessons.isEmpty()) {
            return getDownloadState(collection)
        }

        // If *any* lesson is downloading...
        for (l in lessons) {
            val currentDownloadState = getDownloadState(l)
            if (currentDownloadState== DownloadState.downloading) {
                return DownloadState.downloading
            }
        }

        // If the collection has been downloaded...
        val collectionState = getDownloadState(collection)
        if (collectionState == DownloadState.downloaded) {
            // ...but at least one lesson has not, the collection counts as not downloaded
            for (l in lessons) {
                val currentDownloadState = getDownloadState(l)
                if (currentDownloadState == DownloadState.downloaded) {
                    continue
                } else {
                    return DownloadState.notDownloaded
                }
            }
            return DownloadState.downloaded
        } else {
            // Otherwise just return the collection's own state
            return collectionState
        }
    }

    override fun isReadById(id: String?): Boolean {
        return this.readStatus.isRead(id)
    }

    /**
     * The store is updated from the flag's current value before the flag is flipped, so a true
     * hasRead becomes a markUnread call and then false.
     */
    override fun toggleRead(lesson: ListDocument) {
        if (lesson.hasRead) {
            this.readStatus.markUnread(lesson.identifier)
        }
        else {
            this.readStatus.markRead(lesson.identifier)

        }
        lesson.hasRead = !lesson.hasRead
    }

    override fun toggleBookmark(lesson: Studiable) {
        // The flag is flipped only when the store reports success, keeping the object in step with
        // storage; a failure leaves both unchanged and posts nothing.
        val success = this.downloadRepository.toggleFavorite(lesson)
        if (success) {
            lesson.isFavorite = !lesson.isFavorite
            // Posting runs asynchronously, so it may happen after this method returns.
            scope.launch {
                NotificationCenter.post(Notification2.BookmarkedChanged)
            }
        }
    }

    /**
     * A null list is treated as empty; ALL applies bookmark, read and download state in turn,
     * while the other modes refresh one flag each.
     */
    override fun markLessons(lessons: List<Studiable>?, mode: LessonFilterMode) {
        for (l in lessons.orEmpty()) {
            when (mode) {
                LessonFilterMode.ALL -> {
                    applyBookmarkState(l)
                    applyReadState(l)
                    applyDownloadState(l)
                }
                LessonFilterMode.READ -> applyReadState(l)
                LessonFilterMode.BOOKMARKED -> applyBookmarkState(l)
                LessonFilterMode.DOWNLOAD -> applyDownloadState(l)
            }
        }
    }

    override fun isAvailableOffline(studiable: Studiable): Boolean {
        return when (studiable) {
            is ListDocument -> {
                downloadRepository.isLessonDownloaded(studiable)
            }
            is CRCollection -> {
                downloadRepository.isCourseDownloaded(studiable)
            }
        }
    }

    /**
     * Acts as a toggle: a lesson already offline is deleted, anything else is downloaded. On a
     * fresh download the callback first gets downloading, then downloaded if the media cache
     * reports the document complete or downloading again if not, so a caller may see downloading
     * twice.
     */
    override fun downloadLesson(lesson: ListDocument, onDownloadState: (DownloadState) -> Unit) {
        if (isAvailableOffline(lesson)) {
            // A failed delete reports downloaded, since the lesson is still stored.
            val success: Boolean = downloadRepository.deleteLessonDownload(lesson)
            if (success) {
                onDownloadState(DownloadState.notDownloaded)
            } else {
                onDownloadState(DownloadState.downloaded)
            }
        } else {
            onDownloadState(DownloadState.downloading)
            val success: Boolean = downloadRepository.downloadLesson(lesson)
            if (success) {
                onDownloadState(
                    if (mediaCache.isDocumentComplete(lesson, true)) {
                        DownloadState.downloaded
                    } else {
                        DownloadState.downloading
                    }
                )
                scope.launch {
                    NotificationCenter.post(Notification2.DownloadLesson)
                }
            } else {
                // A failed download reports notDownloaded and posts no notification.
                onDownloadState(DownloadState.notDownloaded)
            }
        }
    }

    override fun deleteCollectionDownload(
        collection: CRCollection,
        lessons: List<ListDocument>
    ): Boolean {
        return downloadRepository.deleteCourseDownload(collection, lessons)
    }

    override fun getCollectionLessons(forCollection: CRCollection): List<ListDocument> {
        return downloadRepository.collectionDocuments(forCollection)
    }

    companion object {
        private var instance: ReaderUserLessonService? = null

        @JvmStatic
        fun getInstance(context: Context): ReaderUserLessonService {
            var service = instance
            if (service == null) {
                service = ReaderUserLessonService(context)
                instance = service
            }
            return service
        }
    }
}
