/*
 * Shows a modal confirmation dialog whose visibility the caller holds in the show state.
 * Dismissing the dialog and the default cancel both set that state to false. ActionDialogBody
 * draws the title, the message and both buttons inside a rounded card, and confirming also closes
 * the dialog after running the action.
 */
package app.compose

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import app.dictionary.views.AppTheme

@Composable
fun ActionDialog(
    show: MutableState<Boolean>,
    title: String = "Confirm Save",
    message: String = "Are you sure you want to delete this word?",
    confirmText: String = "Save",
    cancelText: String = "Cancel",
    onCancel: () -> Unit = { hideDialog(show) },
    confirmAction: () -> Unit,
) {
    // Keyed on show, so the same hide lambda is reused across recompositions. A back press or an
    // outside tap then clears the flag through onDismissRequest.
    val dismiss = remember(show) { { hideDialog(show) } }
    Dialog(
        onDismissRequest = dismiss
    ) {
        Card(
            shape = RoundedCornerShape(AppTheme.dimens.cornerRadius),
            backgroundColor = AppTheme.colors.surface,
        ) {
            ActionDialogBody(
                title = title, message = message, cancelText = cancelText,
                confirmText = confirmText, show = show, onConfirm = confirmAction, onCancel = onCancel
            )
        }
    }
}

private fun hideDialog(show: MutableState<Boolean>) {
    show.value = false
}
