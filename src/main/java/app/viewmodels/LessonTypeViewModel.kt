package app.viewmodels

import app.downloads.DownloadManager
import app.downloads.LessonListType

/** Populates the list with the user's lessons of the given lesson type. */
class LessonTypeViewModel(
    val lessonsType: LessonListType,
    userLessonService: DownloadManager,
) : LessonListViewModel2(
    lessonsType.title,
    lessonsType.label,
    lessonsType.source,
    userLessonService
) {

    /**
     * Loaded once at construction. Call loadLessons again to refresh.
     */
    init {
        loadLessons()
    }

    /** Loads lessons from the DownloadManager matching our lesson type. */
    fun loadLessons() {
        // Passed as a new ArrayList rather than the returned collection.
        showDocuments(ArrayList(userLessonService.getLessonsByType(lessonsType)))
    }

}
