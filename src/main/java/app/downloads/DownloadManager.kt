/*
 * Declares the operations for tracking each lesson's read, bookmark and offline state, downloading
 * single lessons, and downloading, checking or deleting whole collections. Every collection
 * operation takes the collection together with its lesson list.
 */
package app.downloads

import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.json.Studiable

interface DownloadManager {
    /**
     * The id may be null, so callers need not check it before asking.
     */
    fun isReadById(id: String?): Boolean
    fun toggleRead(lesson: ListDocument)
    fun toggleBookmark(lesson: Studiable)
    fun markLessons(lessons: List<Studiable>?, mode: LessonFilterMode)
    fun isAvailableOffline(studiable: Studiable): Boolean
    fun getDownloadState(studiable: Studiable): DownloadState
    /**
     * Progress is reported through the callback, which may be called more than once, rather than
     * through a return value.
     */
    fun downloadLesson(lesson: ListDocument, onDownloadState: (DownloadState) -> Unit)
    fun getLessonsByType(type: LessonListType): List<Studiable>
    fun getCollectionLessons(forCollection: CRCollection): List<ListDocument>
    /**
     * The Boolean result reports success or failure, and deleteCollectionDownload reports its
     * result the same way.
     */
    fun downloadCollection(collection: CRCollection, lessons: List<ListDocument>): Boolean
    fun isBookmarked(lesson: Studiable): Boolean
    fun deleteCollectionDownload(collection: CRCollection, lessons: List<ListDocument>): Boolean
    fun getCollectionDownloadState(collection: CRCollection, lessons: List<ListDocument>): DownloadState
    fun findCollection(id: String?): CRCollection?
}
