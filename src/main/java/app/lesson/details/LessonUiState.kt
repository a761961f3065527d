package app.lesson.details

import app.content2.Source
import app.downloads.DownloadState
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument

/**
 * The default instance stands for a lesson still loading: content fields are empty or null,
 * keywords Loading, names Idle, grammar Loading. Updates through copy() keep every field not passed.
 */
data class LessonUiState(
    val loading: Boolean = true,
    val errorMessage: String? = null,
    val itemModel: ItemModel? = null,
    val document: ListDocument? = null,
    val title: String = "",
    val level: CoreWord.Level? = null,
    val description: String = "",
    val parentCollection: CRCollection? = null,
    val bookmarked: Boolean = false,
    val read: Boolean = false,
    val downloadState: DownloadState = DownloadState.notDownloaded,
    val locked: Boolean = false,
    val partnerUrl: String? = null,
    val source: Source = Source.UNKNOWN,
    val keywordsState: LessonKeywordsState = LessonKeywordsState.Loading,
    val grammarState: GrammarState = GrammarState.Loading,
    val namesState: LessonNamesState = LessonNamesState.Idle,
)
