package listen

import app.content2.Source
import org.pridara.duchinese.models.ItemModel

/**
 * UI state for the Listen screen
 */
data class ListenUiState(
    val itemModel: ItemModel,
    val documentTitle: String = "",
    val startIndex: Int = 0,
    val source: Source? = null,
    val isFeatureLockedDialogShowing: Boolean = false
)
