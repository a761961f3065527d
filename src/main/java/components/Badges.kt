/*
 * Two small theme-aware Compose labels: one pairs a fixed icon with caller-supplied text, and the
 * other is a filled "NEW" tag. Both take their colors and text styles from AppTheme each time they
 * compose, and neither holds any state.
 */
package components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dictionary.views.AppTheme
import app.dictionary.views.R
import app.ui.theme.staticTextStyle
import app.ui.theme.convertEmToSp

@Composable
fun FreeUntilBadge(label: String, modifier: Modifier = Modifier, visible: Boolean = true) {

    // An alpha of 0 hides the row but keeps its measured size, so the surrounding layout does not
    // shift when visible changes.
    Row(
        modifier = modifier.alpha(if (visible) 1f else 0f),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The image is decorative, so it has no content description. FillHeight scales the image
        // to the fixed 16dp height and keeps its aspect ratio for the width.
        Image(
            painter = painterResource(R.drawable.icon_free),
            contentDescription = null,
            modifier = Modifier.height(16.dp),
            contentScale = ContentScale.FillHeight
        )
        // The 4dp start padding is the only gap between the icon and the label.
        Text(
            modifier = Modifier.padding(start = 4.dp),
            text = label,
            color = AppTheme.colors.onSurface,
            style = AppTheme.typography.labelMedium.staticTextStyle()
        )
    }
}

@Composable
fun NewBadge(isCompact: Boolean = false, modifier: Modifier = Modifier) {

    // The background comes before the padding in the modifier chain, so the filled rounded shape
    // also covers the 2dp or 4dp horizontal padding. Its corner radius is half of
    // AppTheme.dimens.small.
    Text(
        text = "NEW",
        color = AppTheme.colors.onPrimary,
        // The compact variant has a smaller font and tighter padding
        fontSize = if (isCompact) convertEmToSp(8.sp) else convertEmToSp(13.sp),
        fontFamily = FontFamily(Font(R.font.badge_font)),
        modifier = modifier
            .background(
                AppTheme.colors.primary,
                RoundedCornerShape(AppTheme.dimens.small / 2)
            )
            .padding(horizontal = if (isCompact) 2.dp else 4.dp)
    )

}
