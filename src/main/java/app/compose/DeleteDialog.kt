/*
 * Composes a modal confirmation dialog with a title, a message and a row holding a cancel button
 * and a confirm button, whose shown flag is a MutableState owned by the caller. The dialog is
 * composed whenever this function is called, so the caller decides from show.value whether to call
 * it. Dismissing from outside always clears the flag. Cancel runs onDismiss, which clears the flag
 * only in its default form. Confirm clears the flag and then runs confirmAction.
 */
package app.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.dictionary.views.AppTheme
import app.text.buttonLabelStyle

/**
 * A generic delete dialog box.
 */
@Composable
fun DeleteDialog(
    show: MutableState<Boolean>,
    title: String = "Confirm Deletion",
    text: String = "Are you sure you want to delete this word?",
    confirmText: String = "Delete",
    cancelText: String = "Cancel",
    onDismiss: () -> Unit = { show.value = false },
    confirmAction: () -> Unit
) {
    // Dismissing the dialog from outside hides it.
    Dialog(onDismissRequest = { show.value = false }) {
        Surface(
            shape = RoundedCornerShape(AppTheme.dimens.dialogCornerRadius),
            color = AppTheme.colors.dialogBackground
        ) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(title, color = AppTheme.colors.dialogText, style = AppTheme.typography.dialogTitle)
                Text(text, color = AppTheme.colors.dialogText, style = AppTheme.typography.body)
                // Added to the column's own 8dp spacing, this leaves a 16dp gap between the
                // message and the buttons.
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Both buttons take weight 1f, so they split the row's width equally once the
                    // 16dp gap is removed. weight is only available in the Row's scope, so these
                    // calls must stay inside the Row.
                    Modifier.weight(1f).borderedButton(
                        labelText = cancelText,
                        textColor = AppTheme.colors.primary,
                        backgroundColor = AppTheme.colors.surface,
                        borderColor = AppTheme.colors.primary,
                        enabled = true,
                        onClick = onDismiss
                    )
                    Modifier.weight(1f).duButton(
                        buttonSize = ButtonSize.Fill,
                        color = AppTheme.colors.deleteButton,
                        shadowColor = Color(0xFF69080D),
                        enabled = true,
                        secondaryClick = true,
                        label = {
                            Text(
                                confirmText,
                                color = AppTheme.colors.deleteButtonText,
                                style = buttonLabelStyle(AppTheme.typography.body)
                            )
                        }
                    ) {
                        // The flag is cleared before confirmAction runs, so confirming closes the
                        // dialog even when the caller passes its own onDismiss.
                        show.value = false
                        confirmAction()
                    }
                }
            }
        }
    }
}
