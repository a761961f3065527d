/*
 * Shows a dialog where the user picks a weekly goal from 1 to 7 and either saves it or, in edit
 * mode, stops the current goal. WeeklyGoalSetupDialog holds the local state (the picked number and
 * the stop toggle) and passes values and callbacks down to the private composables, which only
 * draw and report clicks. When showStopGoal is true, the day row also marks the existing goal, a
 * stop toggle appears, and the header and button use their alternate strings. The action button
 * sends the result to onSave or onStopGoal and then always calls onDismiss.
 */
package app.ui.goals

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import app.compose.ButtonSize
import app.compose.primaryButton
import app.compose.BlurredDialog
import app.dictionary.views.AppTheme
import app.weekly.WeeklyGoal
import app.content2.Analytics

@Composable
fun WeeklyGoalSetupDialog(
    show: Boolean,
    showStopGoal: Boolean = false,
    goal: WeeklyGoal? = null,
    onDismiss: () -> Unit,
    onSave: (Int) -> Unit,
    onStopGoal: (() -> Unit)? = null
) {
    // Returning before any remember or effect removes them from composition while hidden, so each
    // reopen starts fresh: the picked number comes again from goal, the stop toggle resets, and
    // the analytics effect runs once more.
    if (!show) {
        return
    }
    // A Unit key runs this once per entry into composition, not on every recomposition, so each
    // opening is logged once.
    LaunchedEffect(Unit) {
        Analytics.logWeeklyReadingGoalSettingOpened()
    }
    // With no goal, 4 is preselected; with goal.goal = 3, 3 is preselected. Without a key, a new
    // goal passed while the dialog stays open does not reset the current pick.
    var selectedGoal by remember { mutableIntStateOf(goal?.goal ?: 4) }
    // This is non-null only in edit mode with an existing goal, so the current-goal highlight
    // never appears when a goal is first set up.
    val selectedDay = remember(goal) { if (showStopGoal && goal != null) goal.goal else null }
    var stopGoalChosen by remember { mutableStateOf(false) }

    BlurredDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = true)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(AppTheme.dimens.dialogCornerRadius),
            color = AppTheme.colors.weeklyGoal.background
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.padding),
                modifier = Modifier.padding(AppTheme.dimens.padding, AppTheme.dimens.padding)
            ) {
                HeaderView(
                    modifier = Modifier.padding(0.dp),
                    show = showStopGoal,
                    onBack = onDismiss
                )
                QuestionView()
                // Selection is blocked in two places while stop is chosen: here through the guard
                // in onSelect, and in DaySelectionView through enabled, which turns off clickable
                // and dims the row.
                DaySelectionView(
                    selected = selectedGoal,
                    selectedDay = selectedDay,
                    onSelect = {
                        if (!stopGoalChosen) {
                            selectedGoal = it
                        }
                    },
                    enabled = !stopGoalChosen
                )
                if (showStopGoal) {
                    StopGoalSection(
                        show = stopGoalChosen,
                        onClick = {
                            stopGoalChosen = !stopGoalChosen
                        }
                    )
                    Text(
                        text = stringResource(2131951864),
                        modifier = Modifier.fillMaxWidth(),
                        color = AppTheme.colors.weeklyGoal.text,
                        style = AppTheme.typography.caption
                    )
                }
                // Both branches end in onDismiss. When onStopGoal is null and stop is chosen,
                // nothing is reported but the dialog still closes.
                ActionButton(
                    show = showStopGoal,
                    onClick = {
                        // Stopping the goal replaces saving when the stop option is chosen
                        if (showStopGoal && stopGoalChosen) {
                            onStopGoal?.invoke()
                        } else {
                            onSave(selectedGoal)
                        }
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

@Composable
private fun HeaderView(
    modifier: Modifier = Modifier,
    show: Boolean,
    onBack: () -> Unit
) {
    // The close icon calls onBack, which the dialog wires to onDismiss, so it closes without
    // saving or stopping.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(if (show) 2131951863 else 2131951870),
            color = AppTheme.colors.weeklyGoal.text,
            style = AppTheme.typography.title
        )
        IconButton(
            onClick = onBack,
            modifier = Modifier.size(24.dp)
        ) {
            Icon(imageVector = Icons.Default.Close, contentDescription = null)
        }
    }
}

@Composable
private fun QuestionView() {
    Text(
        text = stringResource(2131951872),
        modifier = Modifier.fillMaxWidth(),
        color = AppTheme.colors.weeklyGoal.text,
        style = AppTheme.typography.body
    )
}

@Composable
private fun DaySelectionView(
    selected: Int,
    selectedDay: Int? = null,
    onSelect: (Int) -> Unit,
    enabled: Boolean
) {
    // When disabled, the whole row is drawn at half opacity, and every day gets a transparent fill
    // and the inactive border.
    Row(
        modifier = Modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.5f),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        (1..7).forEach { day ->
            val isSelected = day == selected
            // The selection outranks the current goal. For example, with selected = 5, selectedDay
            // = 3 and enabled true, day 5 gets the selected fill and border, day 3 gets the
            // current-goal fill with the inactive border, and the other days stay transparent.
            val isCurrentGoal = selectedDay != null && day == selectedDay
            val backgroundColor = if (isSelected && enabled) {
                AppTheme.colors.weeklyGoal.selectedBackground
            } else if (isCurrentGoal && enabled) {
                AppTheme.colors.weeklyGoal.currentGoalBackground
            } else {
                Color.Transparent
            }
            val borderColor = if (isSelected && enabled) {
                AppTheme.colors.weeklyGoal.selectedBorder
            } else {
                AppTheme.colors.weeklyGoal.inactive
            }
            // weight(1f) with aspectRatio(1f) splits the width into seven equal squares after the
            // spacers take their share.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(AppTheme.dimens.cornerRadius))
                    .background(backgroundColor)
                    .border(1.dp, borderColor, RoundedCornerShape(AppTheme.dimens.cornerRadius))
                    .clickable(enabled = enabled) { onSelect(day) },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = day.toString(),
                    color = AppTheme.colors.weeklyGoal.dayText,
                    style = AppTheme.typography.body
                )
            }
            // This places a gap only between neighbouring boxes, so the seven days have six 4 dp
            // spacers and none after the last.
            if (day < 7) {
                Spacer(Modifier.width(4.dp))
            }
        }
    }
}

@Composable
private fun StopGoalSection(
    show: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the icon is clickable, not the text beside it. Its drawable and tint both follow
        // show, the current stop state, so the icon shows whether stop is on.
        Image(
            painter = painterResource(if (show) 2131230909 else 2131230908),
            contentDescription = null,
            modifier = Modifier.size(20.dp).clickable { onClick() },
            colorFilter = ColorFilter.tint(
                if (show) {
                    AppTheme.colors.weeklyGoal.active
                } else {
                    AppTheme.colors.weeklyGoal.inactive
                }
            )
        )
        Text(
            text = stringResource(2131951867),
            color = AppTheme.colors.weeklyGoal.text,
            style = AppTheme.typography.body
        )
    }
}

@Composable
private fun ActionButton(
    show: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The label follows the same edit-mode flag as the header title. The handler is the same in
    // both modes, and the choice between saving and stopping is made in the onClick passed in.
    primaryButton(
        modifier,
        stringResource(if (show) 2131951868 else 2131951869),
        size = ButtonSize.Big,
        onClick = onClick
    )
}
