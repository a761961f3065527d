/*
 * Holds ready-made composable lambdas. One draws a 24 dp close icon tinted with the theme's
 * primary content colour. The others draw a ReminderSetupDialog with fixed arguments. Every dialog
 * callback in them is an empty lambda, so these dialogs save, dismiss and trigger nothing.
 */
package app.ui.goals

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme

/**
 * The lambdas are vals, so each one is created once with the object and can be handed to any slot
 * that expects a composable function.
 */
object ReminderSetupComposables {
    val closeIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = stringResource(2131951647),
            modifier = Modifier.size(24.dp),
            tint = AppTheme.colors.content.primary
        )
    }

    /**
     * Passes exactly the same arguments as emptyDaysDialogLambda, so the two render the same
     * dialog.
     */
    val emptyDialogLambda: @Composable () -> Unit = {
        ReminderSetupDialog(
            true,
            false,
            onDismiss = {},
            onSave = { _, _, _, _ ->
            }
        )
    }

    /**
     * Only this variant and chosenDaysDialogLambda pass onExtra, and both pass true as the second
     * argument.
     */
    val dialogWithButtonsLambda: @Composable () -> Unit = {
        ReminderSetupDialog(
            true,
            true,
            onDismiss = {},
            onSave = { _, _, _, _ ->
            },
            onExtra = {}
        )
    }

    val emptyDaysDialogLambda: @Composable () -> Unit = {
        ReminderSetupDialog(
            true,
            false,
            onDismiss = {},
            onSave = { _, _, _, _ ->
            }
        )
    }

    /**
     * This is the only variant that sets a ReminderType and preselects days, passing the set 1, 3
     * and 5.
     */
    val chosenDaysDialogLambda: @Composable () -> Unit = {
        ReminderSetupDialog(
            true,
            true,
            ReminderType.CHOSEN_DAYS,
            selectedDays = setOf(1, 3, 5),
            onDismiss = {},
            onSave = { _, _, _, _ ->
            },
            onExtra = {}
        )
    }
}
