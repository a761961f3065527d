/*
 * Holds two composable lambdas, a text label for clearing all entries and a small remove icon,
 * both colored from AppTheme and each created once in the object.
 */
package app.homescreen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme

internal object RecentSearchesSingletons {
  /**
   * A RowScope extension, so it can only be given where a RowScope receiver is expected.
   */
  val clearAllLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Clear all",
            style = AppTheme.typography.label,
            color = AppTheme.colors.secondary,
            fontWeight = FontWeight.Medium,
        )
    }

  /**
   * The icon is fixed at 16 dp and carries the content description "Remove", so accessibility
   * services can announce it even though no text is shown.
   */
  val removeIcon: @Composable () -> Unit = {
                    Icon(
                        imageVector = Icons.Default.Remove,
                        contentDescription = "Remove",
                        modifier = Modifier.size(16.dp),
                        tint = AppTheme.colors.icon,
                    )
                }
}
