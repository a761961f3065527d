package components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import app.compose.ActionDialogBody
import app.dictionary.views.AppTheme

/**
 * A confirm/dismiss dialog shown while visible is true. The caller owns visibility: both buttons
 * and a tap outside only call back (outside and dismiss call onDismiss).
 */
@Composable
fun ConfirmDialog(
    visible: Boolean,
    title: String,
    message: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    if (!visible) return
    val show = remember { mutableStateOf(true) }
    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(AppTheme.dimens.cornerRadius),
            backgroundColor = AppTheme.colors.surface,
        ) {
            ActionDialogBody(
                title = title, message = message, cancelText = dismissText,
                confirmText = confirmText, show = show, onConfirm = onConfirm, onCancel = onDismiss
            )
        }
    }
}
