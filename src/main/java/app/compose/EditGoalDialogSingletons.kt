/*
 * Holds the goal-editing icon composable, assigned EditGoalIcon when the object is first accessed.
 */
package app.compose

import androidx.compose.runtime.Composable

internal object EditGoalDialogSingletons {
    lateinit var editIcon: @Composable () -> Unit
    init {
        editIcon = EditGoalIcon
    }
}
