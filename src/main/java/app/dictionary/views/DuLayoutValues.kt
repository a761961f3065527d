/*
 * Holds shared corner radii, shadow size, button dimensions and screen paddings as immutable Dp
 * defaults for Compose layouts.
 */
package app.dictionary.views

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class DuLayoutValues(
    val generalRadius: Dp = 10.dp,
    val bigRadius: Dp = 20.dp,
    val biggerRadius: Dp = 30.dp,
    val seriesRadius: Dp = 30.dp,
    val smallItemsRadius: Dp = 4.dp,
    val shadowRadius: Dp = 7.dp,
    val buttonHeight: Dp = 50.dp,
    val normalButtonWidth: Dp = 170.dp,
    val hPadding: Dp = 16.dp,
    val vPadding: Dp = 24.dp
)
