/*
 * Shows a dialog for creating or editing a reading reminder, where the user picks a daily time, a
 * time plus chosen weekdays, or, for a new reminder, no reminder at all. ReminderSetupDialog keeps
 * every editable value in remembered Compose state seeded from its parameters. It passes values
 * and callbacks down to the private ReminderRadioRow, WeekdaySelector and NeverOption composables,
 * which only render and report clicks. Nothing reaches the caller until the primary button is
 * pressed. That press either calls onSave with the chosen mode's own time and the day set, or
 * calls onExtra for the never choice, and then calls onDismiss.
 */
package app.ui.goals

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import app.R
import app.dictionary.views.AppTheme
import app.content2.Analytics
import app.compose.BlurredDialog
import app.compose.RadioIndicator
import app.compose.SizeMode
import app.compose.TimePickerButton
import app.compose.primaryButton

/**
 * Visibility comes only from showDialog, which this function cannot change, so the dialog stays up
 * until the caller reacts to onDismiss. Days are the integers 1 to 7 used by WeekdaySelector, and
 * the default time is 9:00.
 */
@Composable
fun ReminderSetupDialog(
    showDialog: Boolean,
    isNew: Boolean = false,
    type: ReminderType? = null,
    hour: Int = 9,
    minute: Int = 0,
    selectedDays: Set<Int> = emptySet(),
    onDismiss: () -> Unit,
    onSave: (
        reminderType: ReminderType,
        hour: Int,
        minute: Int,
        selectedDays: Set<Int>
    ) -> Unit,
    onExtra: (() -> Unit)? = null,
) {

    // When showDialog is false nothing here is composed and all remembered state leaves
    // composition, so every reopening reseeds the edits from the current parameters.
    if (showDialog) {
        // Keyed on Unit, the effect runs once each time the dialog enters composition, so the
        // analytics event is logged once per opening rather than on every recomposition.
        LaunchedEffect(Unit) {
            Analytics.logWeeklyReadingReminderSettingOpened()
        }

        // Only a CHOSEN_DAYS type starts in chosen-days mode; both EVERYDAY and a null type start
        // in everyday mode, and NEVER is never the starting mode.
        val selectedReminderType = remember {
            mutableStateOf(
                if (type == ReminderType.CHOSEN_DAYS)
                    ReminderMode.CHOSEN_DAYS
                else
                    ReminderMode.EVERYDAY
            )
        }

        // Each mode keeps its own hour and minute so switching radios does not lose an edit. The
        // incoming time seeds only the mode matching type, and the other mode starts at 9:00. For
        // example, type CHOSEN_DAYS with 18:30 gives everyday 9:00 and chosen days 18:30.
        val editedEverydayHour = remember { mutableIntStateOf(
            if (type == ReminderType.EVERYDAY) {
                hour
            } else {
                9
            }
        ) }

        val editedEverydayMinute = remember { mutableIntStateOf(
            if (type == ReminderType.EVERYDAY) {
                minute
            } else {
                0
            }
        )}

        val editedChosenDaysHour = remember { mutableIntStateOf(
            if (type == ReminderType.CHOSEN_DAYS) {
                hour
            } else {
                9
            }
        ) }

        val editedChosenDaysMinute = remember { mutableIntStateOf(
            if (type == ReminderType.CHOSEN_DAYS) {
                minute
            } else {
                0
            }
        )}

        // remember has no keys, so a change to selectedDays or the other parameters while the
        // dialog is open does not reach the edited values.
        val editedSelectedDays = remember { mutableStateOf(selectedDays) }
        // This flag is set on the first save press and never cleared while the dialog is open, so
        // the missing-days error can only appear after a save attempt.
        val showRequirementsNotSatisfiedError = remember { mutableStateOf(false) }

        // Example: in chosen-days mode with no days, tapping save sets the flag and this becomes
        // true, which shows the error row. Tapping any weekday makes the set non-empty and hides
        // the row again. The save click repeats the same day check on its own.
        val saveDisabled = showRequirementsNotSatisfiedError.value
                && selectedReminderType.value == ReminderMode.CHOSEN_DAYS
                && editedSelectedDays.value.isEmpty()

        // Neither this dismiss callback nor the close button calls onSave, so leaving this way
        // discards the edits.
        BlurredDialog(
            onDismiss,
            DialogProperties(usePlatformDefaultWidth = true)
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(AppTheme.dimens.dialogCornerRadius),
                color = AppTheme.colors.dialog.background
            ) {
                Column(
                    modifier = Modifier.padding(AppTheme.dimens.spacing),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = if (isNew) {
                                stringResource(id = R.string.set_reminder)
                            } else {
                                stringResource(id = R.string.update_reminder)
                            },
                            color = AppTheme.colors.dialog.text,
                            style = AppTheme.typography.title
                        )

                        IconButton(
                            onClick = onDismiss,
                            modifier = Modifier.size(24.dp)
                        ) {
                            Icon(Icons.Filled.Close, contentDescription = null)
                        }
                    }

                    Text(
                        text = stringResource(id = R.string.you_can_change_your_reminders_anytime),
                        modifier = Modifier.fillMaxWidth(),
                        color = AppTheme.colors.dialog.text,
                        style = AppTheme.typography.body
                    )

                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Picking the everyday row empties the day set, so going back to chosen
                        // days later starts with no days and the save check will ask for one.
                        ReminderRadioRow(
                            label = stringResource(id = R.string.set_a_time_that_works_for_you_everyday),
                            selected = selectedReminderType.value == ReminderMode.EVERYDAY,
                            hour = editedEverydayHour.intValue,
                            minute = editedEverydayMinute.intValue,
                            showTimePicker = selectedReminderType.value == ReminderMode.EVERYDAY,
                            onClick = {
                                selectedReminderType.value = ReminderMode.EVERYDAY
                                editedSelectedDays.value = setOf()
                            },
                            onTimeChanged = { h, m ->
                                editedEverydayHour.intValue = h
                                editedEverydayMinute.intValue = m
                            }
                        )

                        // Picking this row keeps whatever days are already selected.
                        ReminderRadioRow(
                            label = stringResource(id = R.string.select_specific_days_and_set_a_time_that_works_for_you),
                            selected = selectedReminderType.value == ReminderMode.CHOSEN_DAYS,
                            hour = editedChosenDaysHour.intValue,
                            minute = editedChosenDaysMinute.intValue,
                            showTimePicker = selectedReminderType.value == ReminderMode.CHOSEN_DAYS,
                            onClick = {
                                selectedReminderType.value = ReminderMode.CHOSEN_DAYS
                            },
                            onTimeChanged = { h, m ->
                                editedChosenDaysHour.intValue = h
                                editedChosenDaysMinute.intValue = m
                            }
                        )

                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Tapping a weekday also switches to chosen-days mode. The toggle
                            // copies the set and assigns a new one so the state holder sees a new
                            // value. For example, {1, 3} with 3 tapped becomes {1}, and tapping 5
                            // then gives {1, 5}.
                            WeekdaySelector(
                                selectedDays = editedSelectedDays.value,
                                onToggle = {
                                    selectedReminderType.value = ReminderMode.CHOSEN_DAYS

                                    val updated = editedSelectedDays.value.toMutableSet()

                                    if (updated.contains(it)) updated.remove(it)
                                    else updated.add(it)

                                    editedSelectedDays.value = updated
                                }
                            )

                            if (saveDisabled) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        painter = painterResource(R.drawable.ic_error),
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = AppTheme.colors.dialog.error
                                    )

                                    Text(
                                        text = stringResource(R.string.select_days),
                                        color = AppTheme.colors.dialog.error,
                                        style = AppTheme.typography.body
                                    )
                                }
                            }
                        }

                        // The never choice is offered only when creating a reminder, so an
                        // existing reminder can only be switched between the two timed modes here.
                        if (isNew) {
                            NeverOption(
                                selected = selectedReminderType.value == ReminderMode.NEVER,
                                onClick = {
                                    if (selectedReminderType.value == ReminderMode.NEVER) {
                                        // Switching back restores the mode and days the dialog was opened with
                                        selectedReminderType.value =
                                            if (type == ReminderType.CHOSEN_DAYS) ReminderMode.CHOSEN_DAYS
                                            else ReminderMode.EVERYDAY
                                        editedSelectedDays.value = selectedDays
                                    } else {
                                        // In NEVER mode the error condition is false, so any shown
                                        // error row disappears. The days are cleared here, and the
                                        // branch above restores them if the option is tapped
                                        // again.
                                        selectedReminderType.value = ReminderMode.NEVER
                                        editedSelectedDays.value = setOf()
                                    }
                                }
                            )
                        }
                    }

                    // On each press the error flag is set before the mode is checked. An invalid
                    // chosen-days selection therefore calls neither callback and leaves the dialog
                    // open with the error showing.
                    primaryButton(
                        modifier = Modifier.fillMaxWidth(),
                        text = if (isNew) stringResource(R.string.save) else stringResource(R.string.update),
                        sizeMode = SizeMode.BIG,
                        onClick = {
                            showRequirementsNotSatisfiedError.value = true

                            if (selectedReminderType.value == ReminderMode.NEVER) {
                                // onExtra is optional, so with no handler the never choice simply
                                // closes the dialog without saving anything.
                                onExtra?.invoke()
                                onDismiss()
                            } else if (!(selectedReminderType.value == ReminderMode.CHOSEN_DAYS
                                        && editedSelectedDays.value.isEmpty())
                            ) {
                                // The mode picks which stored time pair is sent, while the day set
                                // is passed as-is whatever the mode. For example, chosen days at
                                // 18:30 with {1, 5} sends (CHOSEN_DAYS, 18, 30, {1, 5}).
                                onSave(
                                    if (selectedReminderType.value == ReminderMode.EVERYDAY) ReminderType.EVERYDAY
                                    else ReminderType.CHOSEN_DAYS,
                                    if (selectedReminderType.value == ReminderMode.EVERYDAY) editedEverydayHour.intValue
                                    else editedChosenDaysHour.intValue,
                                    if (selectedReminderType.value == ReminderMode.EVERYDAY) editedEverydayMinute.intValue
                                    else editedChosenDaysMinute.intValue,
                                    editedSelectedDays.value
                                )
                                // Dismissal follows onSave, so the caller receives the values
                                // before being asked to hide the dialog.
                                onDismiss()
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * A stateless radio row that reports its selection through onClick and its time edits through
 * onTimeChanged. The same onClick is also handed to TimePickerButton.
 */
@Composable
private fun ReminderRadioRow(
    label: String,
    selected: Boolean,
    hour: Int,
    minute: Int,
    showTimePicker: Boolean,
    onClick: () -> Unit,
    onTimeChanged: (Int, Int) -> Unit,
) {
    // indication = null drops the press ripple, and remembering the interaction source keeps the
    // same instance across recompositions.
    Row(
        modifier = Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null
        ) { onClick() },
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioIndicator(selected)

        Text(
            text = label,
            modifier = Modifier.weight(1f, fill = false),
            color = AppTheme.colors.dialog.text,
            style = AppTheme.typography.body
        )

        TimePickerButton(
            hour,
            minute,
            enabled = true,
            onClick = onClick,
            onTimeChanged = onTimeChanged
        )
    }
}

/**
 * Draws seven toggle squares for days 1 to 7, with fixed one-letter labels starting at M.
 * Selection state comes entirely from selectedDays, and every tap is reported through onToggle.
 */
@Composable
private fun WeekdaySelector(
    selectedDays: Set<Int>,
    onToggle: (Int) -> Unit,
) {
    val days = listOf(1 to "M", 2 to "T", 3 to "W", 4 to "T", 5 to "F", 6 to "S", 7 to "S")

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Each box has weight 1 and a 1:1 aspect ratio, so the seven squares share the row width
        // equally after the gaps and stay square.
        for ((day, letter) in days) {
            val selected = selectedDays.contains(day)

            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(AppTheme.dimens.cornerRadius))
                    .background(if (selected) AppTheme.colors.dialog.selectedBackground else Color.Transparent)
                    .border(
                        1.dp,
                        if (selected) AppTheme.colors.dialog.selectedBorder else AppTheme.colors.dialog.border,
                        RoundedCornerShape(AppTheme.dimens.cornerRadius)
                    )
                    .clickable { onToggle(day) },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = letter,
                    color = AppTheme.colors.dialog.secondaryText,
                    style = AppTheme.typography.body
                )
            }

            // The gap is added only after days 1 to 6, giving six gaps between seven boxes and
            // none after the last.
            if (day < 7) {
                Spacer(modifier = Modifier.width(4.dp))
            }
        }
    }
}

/**
 * A radio row with the same click setup as ReminderRadioRow but with no time button, used for the
 * choice to set no reminder.
 */
@Composable
private fun NeverOption(
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null
        ) { onClick() },
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioIndicator(selected)

        Text(
            text = stringResource(R.string.reminder_never),
            color = AppTheme.colors.dialog.text,
            style = AppTheme.typography.body
        )
    }
}
