/*
 * Renders one full-width column for a week's goal: a weekly activity indicator, then either a goal
 * tracker or an add-goal button, an optional dismiss or restore button, and an optional target
 * line. Nullable inputs decide which pieces appear. A null goal swaps the tracker for the add
 * button, a null onDismiss hides that button, and a null goalTarget hides the target row.
 * Callbacks are passed straight through, so the caller owns every state change, such as moving
 * between weeks or editing.
 */
package app.ui.goals

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.R
import app.compose.SizeMode
import app.compose.regularButton
import app.dictionary.views.AppTheme
import app.weekly.WeeklyCalendar
import app.weekly.WeeklyGoal

/**
 * isCompleted affects only the dismiss button. Each navigation arrow is enabled only when its own
 * callback is non-null.
 */
@Composable
fun showWeeklyGoal(
    currentWeek: WeeklyCalendar,
    weeklyGoal: WeeklyGoal?,
    goalTarget: Int?,
    modifier: Modifier = Modifier,
    isCompleted: Boolean = false,
    label: String? = null,
    showLabel: Boolean = false,
    showIcon: Boolean = false,
    showNav: Boolean = false,
    onPrevious: (() -> Unit)? = null,
    onNext: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
    onGoalTap: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The week's title (with its arrows) shows only with showNav; tapping it calls onEdit.
        WeeklyActivityIndicator(
            week = currentWeek,
            showsLabel = showLabel,
            title = label.takeIf { showNav },
            previousEnabled = onPrevious != null,
            nextEnabled = onNext != null,
            emphasized = showIcon,
            onPreviousClick = onPrevious,
            onNextClick = onNext,
            onTitleClick = onEdit
        )

        // Show the goal tracker when a goal is set, otherwise offer to add one
        if (weeklyGoal != null) {
            // onGoalTap is passed as it is and may be null.
            WeeklyGoalTracker(
                goal = weeklyGoal,
                onClick = onGoalTap
            )
        } else {
            // Wrapping onGoalTap in a lambda with ?.invoke gives the button a non-null handler.
            // Without onGoalTap, a tap does nothing.
            regularButton(
                label = stringResource(R.string.add_goal_message),
                iconId = R.drawable.baseline_control_point_24,
                colorScheme = AppTheme.colors.accent,
                sizeMode = SizeMode.STRETCH,
                onClick = { onGoalTap?.invoke() }
            )
        }

        if (onDismiss != null) {
            // isCompleted picks the label and icon: true shows the restore text with an undo icon,
            // and false shows the dismiss text with a cancel icon. The same onDismiss runs in both
            // cases.
            regularButton(
                label = stringResource(if (isCompleted) R.string.restore_banner else R.string.dismiss_banner),
                iconId = if (isCompleted) R.drawable.baseline_undo_24 else R.drawable.baseline_cancel_24,
                colorScheme = AppTheme.colors.accent,
                sizeMode = SizeMode.STRETCH,
                onClick = onDismiss
            )
        }

        // Inside the block, it is the target number, which is formatted into the goal_label
        // string. A target of 0 still shows the row, because only null hides it.
        goalTarget?.let {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon is decorative, so it has no content description. It is tinted with the
                // secondary content colour.
                Image(
                    painter = painterResource(R.drawable.baseline_calendar_check_24),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    colorFilter = ColorFilter.tint(AppTheme.colors.content.secondary)
                )
                // weight(1f) lets the text take the Row's remaining width after the 18 dp icon and
                // the 12 dp gap.
                Text(
                    text = stringResource(R.string.goal_label, it),
                    modifier = Modifier.weight(1f),
                    color = AppTheme.colors.content.primary,
                    style = AppTheme.typography.body
                )
            }
        }
    }
}
