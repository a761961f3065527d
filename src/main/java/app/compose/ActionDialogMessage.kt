/*
 * Renders the cancel button's label in body style with the secondary-button content colour.
 */
package app.compose

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import app.dictionary.views.AppTheme

@Composable
internal fun ActionDialogCancelLabel(
    text: String,
) = Text(
    text = text,
    style = AppTheme.typography.body,
    color = AppTheme.colors.onSecondaryButton)
