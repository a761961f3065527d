/*
 * Lays out the dialog contents: the title, the message, then a row with a cancel button and a
 * confirm button. Confirming runs the caller's action and only then clears the show flag.
 * Cancelling calls onCancel alone, so a custom onCancel must set show to false itself for the
 * dialog to close.
 */
package app.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme

@Composable
internal fun ActionDialogBody(
    title: String,
    message: String,
    cancelText: String,
    confirmText: String,
    show: MutableState<Boolean>,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            title,
            style = AppTheme.typography.title,
            color = AppTheme.colors.onSurface
        )
        Text(
            message,
            style = AppTheme.typography.body,
            color = AppTheme.colors.onSurface
        )
        // This 8dp adds to the column's 8dp spacing, giving a 16dp gap above the buttons against
        // 8dp between the texts.
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight 1f, so each gets half of the row width left after the 16dp
            // gap between them.
            ContentButton(
                modifier = Modifier.weight(1f),
                fillStyle = ButtonFillStyle.Fill,
                color = AppTheme.colors.secondaryButton,
                borderColor = Color(0xFF69080D),
                enabled = true,
                showBorder = true,
                content = { ActionDialogCancelLabel(cancelText) },
                onClick = onCancel,
            )
            LabelButton(
                modifier = Modifier.weight(1f),
                text = confirmText,
                backgroundColor = AppTheme.colors.primary,
                contentColor = AppTheme.colors.onPrimary,
                borderColor = AppTheme.colors.primary,
                enabled = true,
            ) { confirmAndDismiss(onConfirm, show) }
        }
    }
}

/**
 * The action runs before the flag is cleared. If onConfirm throws, show stays true and the dialog
 * remains open.
 */
private fun confirmAndDismiss(onConfirm: () -> Unit, show: MutableState<Boolean>) {
    onConfirm()
    show.value = false
}
