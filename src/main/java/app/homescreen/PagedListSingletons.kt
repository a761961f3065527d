/*
 * Holds three composable lambdas (an OK label, a network error label and a centered empty-result
 * message), each created once in the object and reused wherever it is passed.
 */
package app.homescreen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.dictionary.views.AppTheme

internal object PagedListSingletons {
  val okLabel: @Composable RowScope.() -> Unit = { Text("OK", color = AppTheme.colors.accent) }

  val networkErrorLabel: @Composable () -> Unit = { Text("Network Error", color = AppTheme.colors.secondary) }

  /**
   * The Box fills the available width so the centered text sits in the middle of the row rather
   * than at its start.
   */
  val noLessonsFoundMessage: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // Takes its color and style from MaterialTheme, while the two labels above use
            // AppTheme colors.
            Text(
                "No lessons found",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
