/*
 * Draws a level badge as a 14dp circle filled with the level's colour resource, followed by the
 * level title in the secondary colour. The dark flag chooses labelSmall over bodySmall. The
 * selected flag then applies staticTextStyle to whichever style was chosen.
 */
package components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.ui.theme.staticTextStyle
import org.pridara.duchinese.models.CoreWord

@Composable
fun LevelView(modifier: Modifier = Modifier, level: CoreWord.Level?, selected: Boolean = false, dark: Boolean = false) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // A null level leaves an empty Row that still applies the caller's modifier.
        level?.let {
            Spacer(
                modifier = Modifier
                    .size(14.dp)
                    .background(colorResource(it.colorResId), CircleShape),
            )

            Text(
                text = it.title,
                modifier = Modifier.padding(start = 4.dp),
                style = if (dark) {
                    if (selected) AppTheme.typography.labelSmall.staticTextStyle() else AppTheme.typography.labelSmall
                } else {
                    if (selected) AppTheme.typography.bodySmall.staticTextStyle() else AppTheme.typography.bodySmall
                },
                color = AppTheme.colors.secondary,
            )
        }
    }
}
