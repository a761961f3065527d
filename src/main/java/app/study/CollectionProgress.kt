package app.study

import app.downloads.DownloadManager
import org.pridara.duchinese.models.json.CRCollection

fun CRCollection.countCompletedLessons(userLessonService: DownloadManager): Int =
    countCompletedDocuments(userLessonService)

/**
 * Counts ids the download manager reports as read. A null id list gives 0.
 */
private fun CRCollection.countCompletedDocuments(userLessonService: DownloadManager): Int =
    this.documentIds?.count { documentId -> userLessonService.isReadById(documentId) } ?: 0
