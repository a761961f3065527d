/*
 * Shows a tappable, horizontally centered banner image whose URL is built from the given text. It
 * picks the dark or light URL to match the system theme. For null or empty text it draws nothing.
 */
package app.lesson.details

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.content2.AuthorImageUrls
import app.ui.image.DuImage

@Composable
fun PartnerBanner(
    text: String?,
    modifier: Modifier = Modifier,
    onTap: () -> Unit,
) {
    // This early return emits nothing at all, so the banner takes no space and the modifier and
    // onTap go unused.
    if (text == null || text.isEmpty()) return

    // isSystemInDarkTheme is read during composition, so a theme change recomposes the banner and
    // swaps the URL.
    val imageUrl = if (isSystemInDarkTheme()) {
        AuthorImageUrls.authorDarkImageUrl(text)
    } else {
        AuthorImageUrls.authorImageUrl(text)
    }

    // The click target is the whole full-width column, including the padding around the image, not
    // just the image.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onTap),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .padding(horizontal = AppTheme.dimens.horizontalPadding),
            contentAlignment = Alignment.Center,
        ) {
            // Width is capped at 500 dp, so on wide screens the enclosing Box keeps the image
            // centered instead of stretching it.
            DuImage(
                modifier = Modifier
                    .widthIn(max = 500.dp)
                    .fillMaxWidth()
                    .wrapContentHeight(),
                url = imageUrl,
            )
        }
    }
}
