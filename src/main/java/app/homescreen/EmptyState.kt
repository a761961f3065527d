/*
 * Supplies the icon drawable, title and hint shown for each empty reading list: downloaded,
 * bookmarked or marked as read. Each getter is an exhaustive when over the enum value, so a new
 * constant fails to compile until all three getters handle it.
 */
package app.homescreen

import org.pridara.duchinese.R
import androidx.annotation.DrawableRes

enum class EmptyState {
    BOOKMARKED,
    DOWNLOADED,
    MARKED_READ;

    @DrawableRes
    fun getIconRes(): Int = when (this) {
        DOWNLOADED -> R.drawable.ic_download
        BOOKMARKED -> R.drawable.ic_bookmark
        MARKED_READ -> R.drawable.ic_completed
    }

    fun getTitle(): String = when (this) {
        DOWNLOADED -> "No downloaded readings"
        BOOKMARKED -> "No bookmarked readings"
        MARKED_READ -> "No readings marked as read"
    }

    fun getHint(): String = when (this) {
        DOWNLOADED -> "Tap the \"Download\" icon in a reading to download it to study offline."
        BOOKMARKED -> "Tap the \"Bookmark\" icon in a reading to save it for later."
        MARKED_READ -> "Tap the \"Mark as read\" icon in a reading to mark it as read."
    }
}
