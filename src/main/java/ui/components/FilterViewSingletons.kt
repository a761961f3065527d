/*
 * Holds one shared composable lambda that draws a small check icon in the theme's primary colour.
 * It is typed as AnimatedVisibilityScope content, so it can be passed directly as the body of an
 * AnimatedVisibility, and keeping it in an object reuses one instance for every caller.
 */
package ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme

internal object FilterViewSingletons {
  // Icon content shown inside the filter's AnimatedVisibility.
  val filterIcon: @Composable AnimatedVisibilityScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Check,
        contentDescription = null,
        modifier = Modifier.height(16.dp),
        tint = AppTheme.colors.primary,
    )
  }
}
