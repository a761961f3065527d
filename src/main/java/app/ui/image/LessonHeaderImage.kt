/*
 * Draws a lesson header image for an item that is either a collection or a document, taking the
 * cache key and URL from whichever cast succeeds. A date label is overlaid in the top-end corner
 * only for non-collection items, and only when a date is passed or the date is asked for.
 */
package app.ui.image

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.content2.MediaCache
import app.dictionary.views.AppTheme
import components.DateLabel
import java.util.Date
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument

@Composable
fun LessonHeaderImage(
    modifier: Modifier = Modifier,
    itemModel: ItemModel? = null,
    date: Date? = null,
    showDate: Boolean = false
) {
    // Both casts are tried. If the item is neither type, or itemModel is null, the path and url
    // passed to DuImage are both null.
    val collection = itemModel?.item as? CRCollection
    val document = itemModel?.item as? ListDocument
    val isDaily = collection != null
    val imageUrl = collection?.largeImageUrl ?: document?.largeImageUrl
    // Example: a document with showDate true and date null still shows the label, handed a null
    // date. A document with showDate false and date null shows none.
    val showReadingDate = !isDaily && (showDate || date != null)

    Box(
        modifier = modifier.background(AppTheme.colors.imageBackground)
    ) {
        DuImage(
            modifier = Modifier.aspectRatio(1.6f),
            path = collection?.let { MediaCache.collectionKey(it) } ?: document?.let { MediaCache.documentKey(it) },
            url = imageUrl,
        )

        // Collections never show a date label
        if (showReadingDate) {
            DateLabel(
                date = date,
                modifier = Modifier
                    .align(alignment = Alignment.TopEnd)
                    .padding(AppTheme.spacing.small)
            )
        }
    }
}
