/*
 * Builds the top bar: a 56dp shadowed surface with a centred, single-line title, and a row laid
 * over it holding a back button and optional trailing content. It also defines a grey undo button
 * that fills the height of its parent.
 */
package app.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import org.pridara.duchinese.R

@Composable
fun NavTitle(title: String) {
    // The 50dp horizontal padding keeps the ellipsised title clear of the back button and trailing
    // content, which are drawn over it in TopBar.
    HCenter { Text(
        text = title,
        modifier = Modifier.padding(horizontal = 50.dp),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = AppTheme.typography.titleMedium,
        color = AppTheme.shades.onSurface
    ) }
}

@Composable
fun TopBar(title: String, back: () -> Unit, content: @Composable () -> Unit = {}) {
    // The title and the row are stacked in one Box, so the title stays centred on the full bar
    // width however wide the trailing content is. The shadow comes before the background so that
    // it is drawn beneath the surface.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .shadow(elevation = 10.dp, shape = RoundedCornerShape(0.dp))
            .background(AppTheme.shades.surface),
        contentAlignment = Alignment.Center
    ) {
        NavTitle(title = title)
        // SpaceBetween keeps the back button at the start and pushes the trailing content to the
        // end. When the content is empty, only the button remains.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = back, modifier = Modifier) {
                Icon(ImageVector.vectorResource(id = R.drawable.caret_left_black_24px), contentDescription = null)
            }
            content()
        }
    }
}

@Composable
fun UndoButton(undoAction: () -> Unit, enabled: Boolean) {
    if (!enabled) {
        // fillMaxHeight takes the parent's height, so inside a 56dp bar the button matches the
        // bar. The light grey container and zero pressed elevation keep it flat when tapped.
        Button(
            onClick = undoAction,
            modifier = Modifier
                .fillMaxHeight()
                .clip(RoundedCornerShape(AppTheme.dimens.cornerRadius)),
            colors = ButtonDefaults.buttonColors(containerColor = Color.LightGray),
            elevation = ButtonDefaults.buttonElevation(pressedElevation = 0.dp)
        ) {
            Icon(ImageVector.vectorResource(id = R.drawable.arrow_pattern_undo_black_no_padding), contentDescription = null)
        }
    }
}
