/*
 * Answers every DownloadManager call with a fixed result and keeps no state or storage. Lessons
 * and collections always report as downloaded, bookmarked and read, yet isAvailableOffline returns
 * false and the list queries return empty lists.
 */
package app.downloads

import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.json.Studiable

class NoOpUserLessonService : DownloadManager {
    override fun downloadCollection(collection: CRCollection, lessons: List<ListDocument>): Boolean {
        return true
    }

    override fun isBookmarked(lesson: Studiable): Boolean {
        return true
    }

    override fun findCollection(id: String?): CRCollection? {
        return null
    }

    override fun getLessonsByType(type: LessonListType): List<Studiable> {
        return listOf()
    }

    /**
     * Every branch yields downloaded, so the type of studiable never changes the result.
     */
    override fun getDownloadState(studiable: Studiable): DownloadState {
        return when (studiable) {
            is ListDocument -> DownloadState.downloaded
            is CRCollection -> DownloadState.downloaded
            else -> DownloadState.downloaded
        }
    }

    override fun getCollectionDownloadState(
        collection: CRCollection,
        lessons: List<ListDocument>
    ): DownloadState {
        return DownloadState.downloaded
    }

    override fun isReadById(id: String?): Boolean {
        return true
    }

    override fun toggleRead(lesson: ListDocument) {}

    /**
     * Sets the flag to true instead of flipping it, so calling twice still leaves the lesson
     * bookmarked.
     */
    override fun toggleBookmark(lesson: Studiable) {
        lesson.isFavorite = true
    }

    /**
     * A null list is treated as empty; mode is ignored and every lesson is marked favorite.
     */
    override fun markLessons(lessons: List<Studiable>?, mode: LessonFilterMode) {
        for (l in lessons.orEmpty()) {
            l.isFavorite = true
        }
    }

    override fun isAvailableOffline(studiable: Studiable): Boolean {
        return false
    }

    /**
     * The callback runs once, synchronously, with downloaded and never with downloading.
     */
    override fun downloadLesson(
        lesson: ListDocument,
        onDownloadState: (DownloadState) -> Unit
    ) {
        onDownloadState(DownloadState.downloaded)
    }

    override fun deleteCollectionDownload(
        collection: CRCollection,
        lessons: List<ListDocument>
    ): Boolean {
        return true
    }

    override fun getCollectionLessons(forCollection: CRCollection): List<ListDocument> {
        return listOf()
    }
}
