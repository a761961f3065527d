/*
 * Draws an item's picture clipped to rounded corners, with badge icons overlaid in the top-end
 * corner. The picture itself comes from DuImage, keyed on path so each new path gets fresh state.
 * Badges sit in a shadowed Surface whose only rounded corner is bottom-start, using the same
 * radius as the image. Sizes and colors come from AppTheme.
 */
package app.ui.image

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.study.WordBadge

/**
 * FillHeight scales the icon to the height set by the caller's modifier, with width following the
 * drawable's aspect ratio.
 */
@Composable
private fun BadgeIcon(
    badge: WordBadge,
    modifier: Modifier = Modifier
) {
    Image(
        painter = painterResource(badge.iconRes), // fixed per-badge icon
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.FillHeight
    )
}

@Composable
fun ItemImage(
    path: String?,
    url: String?,
    badges: List<WordBadge>,
    modifier: Modifier = Modifier
) {
    val imageShapeCorner = AppTheme.dimens.imageCornerRadius
    val t = AppTheme.colors

    // Clipping the Box also clips the badge Surface, so its square top-end corner is cut to the
    // image radius.
    Box(
        modifier = modifier.clip(RoundedCornerShape(imageShapeCorner)),
        contentAlignment = Alignment.TopStart
    ) {
        // Without this key, DuImage's remembered bitmap would stay on screen after a path change
        // until the new load writes its result.
        key(path) {
            DuImage(
                modifier = Modifier
                    .fillMaxSize()
                    .background(t.imageBackground),
                path = path,
                url = url
            )
        }

        // An empty list draws no Surface, leaving only the image.
        if (badges.isNotEmpty()) {
            Surface(
                modifier = Modifier.align(Alignment.TopEnd),
                shape = RoundedCornerShape(
                    bottomEnd = 0.dp,
                    topEnd = 0.dp,
                    bottomStart = imageShapeCorner,
                    topStart = 0.dp
                ),
                color = t.surface,
                shadowElevation = 3.dp
            ) {
                Row(
                    modifier = Modifier.padding(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    badges.forEach { badge ->
                        BadgeIcon(
                            badge = badge,
                            modifier = Modifier.height(16.dp) // ⬅️ bigger = larger icon
                        )
                        // A spacer follows each badge not equal to the last element, so [A, B]
                        // gives A, gap, B.
                        if (badge != badges.last()) {
                            Spacer(Modifier.width(4.dp)) // ⬅️ small gap between badges
                        }
                    }
                }
            }
        }
    }
}
