/*
 * Keeps composable lambdas as top-level values, so callers can pass the grammar-info dialog
 * content, a themed preview of it, or a close icon as plain function values. The themed variant
 * exists because the dialog reads AppTheme colours and needs an enclosing theme.
 */
package org.pridara.duchinese.ui.views.marquee

import androidx.compose.runtime.Composable
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import app.dictionary.views.AppTheme

val grammarInfoDialogContent: @Composable () -> Unit = { GrammarInfoDialog() }

val closeIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Close",
                tint = AppTheme.colors.icon
            )
        }

/**
 * Same content as grammarInfoDialogContent, kept separate as the body that themedGrammarInfoDialog
 * wraps.
 */
val grammarInfoDialogPreviewContent: @Composable () -> Unit = { GrammarInfoDialog() }

/**
 * Wraps the preview content in AppTheme so AppTheme.colors resolves inside a theme.
 */
val themedGrammarInfoDialog: @Composable () -> Unit = {
    AppTheme(grammarInfoDialogPreviewContent)
}
