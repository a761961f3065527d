/*
 * Shows the paged lesson list from the marked-read source under one fixed title and section name,
 * loaded from the given path.
 */
package app.viewmodels

import android.content.Context
import app.content2.Source
import app.downloads.DownloadManager

/**
 * Auto-fetch is on, so constructing this starts the first fetch with empty parameters.
 */
class MarkedAsReadViewModel(
    context: Context,
    userLessonService: DownloadManager,
    initialUrlPath: String
) : LessonPagedListViewModel(
    context = context,
    title = "Marked as read",
    sectionName = "Marked as read",
    source = Source.MARKED_READ,
    userLessonService = userLessonService,
    shouldAutoFetch = true,
    initialUrlPath = initialUrlPath
)
