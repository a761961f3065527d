/*
 * Stores the edit icon as a composable lambda tinted with the theme's primary colour; its null
 * content description marks it as decorative.
 */
package app.compose

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import app.dictionary.views.AppTheme

internal val EditGoalIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Edit, null, tint = AppTheme.colors.primary
    )
}
