package app.compose

import androidx.compose.runtime.Composable

/**
 * Holds one shared edit-icon composable, assigned once when the object initialises.
 */
internal object EditGoalDialogSingletons {
    lateinit var `lambda-1`: @Composable () -> Unit
    init {
        `lambda-1` = EditGoalDialogLambda1
    }
}
