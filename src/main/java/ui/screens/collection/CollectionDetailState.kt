package ui.screens.collection

import app.content2.Source
import app.downloads.DownloadState
import app.study.LessonProgressViewModel
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument

/**
 * The default instance stands for a collection still loading. updatesSuppressed is set when the
 * device ran out of space for this collection's download, and the screen then offers the storage
 * settings.
 */
data class CollectionDetailState(
    val itemModel: ItemModel? = null,
    val collection: CRCollection? = null,
    val title: String = "",
    val description: String = "",
    val source: Source = Source.UNKNOWN,
    val lessons: List<ListDocument> = emptyList(),
    val readLessons: Set<String> = emptySet(),
    val progress: LessonProgressViewModel? = null,
    val downloadState: DownloadState = DownloadState.notDownloaded,
    val isBookmarked: Boolean = false,
    val isLoadingCollection: Boolean = true,
    val isLoadingLessons: Boolean = false,
    val errorMessage: String? = null,
    val updatesSuppressed: Boolean = false,
)
