/*
 * Keeps top-bar and screen slot contents as composable lambdas in a private object, so each is
 * built once and then shared by every caller. The back icon, undo label and padded background read
 * AppTheme colors each time they are composed. sampleTopBar combines TopBar with
 * disabledUndoButton as its content.
 */
package app.compose

import org.pridara.duchinese.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme

private object NavigationSingletons {

    /**
     * Draws nothing; fits any slot that requires a composable but should stay empty.
     */
    val emptyContent: @Composable () -> Unit = {
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = "Back",
            tint = AppTheme.colors.textColor
        )
    }

    /**
     * Places the text before the icon, 8dp apart and vertically centered; the RowScope receiver
     * lets it fill row-scoped slots.
     */
    val undoLabelWithIcon: @Composable RowScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Undo", color = AppTheme.colors.textColor)
            // contentDescription is null, so accessibility services skip the icon and rely on the
            // Undo text beside it.
            Image(
                painter = painterResource(id = R.drawable.ic_undo),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                colorFilter = ColorFilter.tint(color = AppTheme.colors.textColor)
            )
        }
    }

    /**
     * The click handler is an empty lambda, since the button is disabled.
     */
    val disabledUndoButton: @Composable () -> Unit = {
        UndoButton({}, enabled = false)
    }

    /**
     * The title and the no-op back handler are fixed sample values.
     */
    val sampleTopBar: @Composable () -> Unit = {
        TopBar(title = "1/20", back = {}, content = disabledUndoButton)
    }

    /**
     * Padding is applied before background, so the themed color fills only the inset area and not
     * the padded margin; the Box has no children.
     */
    val paddedBackground: @Composable (PaddingValues) -> Unit ={
        Box(
            modifier = Modifier
                .padding(it)
                .background(AppTheme.colors.background),
            contentAlignment = Alignment.TopStart
        ) {
        }
    }

}
