/*
 * Builds the weekly goal screen inside a ComposeView: a tracker from showWeeklyGoal plus five
 * dialogs, each driven by a remembered visibility flag that the tracker's and dialogs' callbacks
 * flip. Goal edits and reminder edits go straight to WeeklyGoalViewModel. The exception is Android
 * 13 and later, where a reminder save without notification permission is parked in
 * pendingPermissionAction. That parked save then passes through a rationale dialog and the system
 * permission request. It runs if permission is granted; on denial, a second dialog offers to open
 * the app's notification settings.
 */
package org.pridara.duchinese.ui.fragments.home

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import components.ConfirmDialog
import app.ui.goals.showWeeklyGoal
import app.ui.goals.WeeklyGoalSetupDialog
import app.ui.goals.YyGrammarIntroDialog
import app.ui.goals.ReminderSetupDialog
import app.resources.BooleanFlags
import app.goals.WeeklyGoalViewModel
import org.pridara.duchinese.R
import core.PermissionHelper
import app.dictionary.views.AppTheme

object HomeComposeHelper {

    @JvmStatic
    fun setWeeklyGoalContent(composeView: ComposeView, viewModel: WeeklyGoalViewModel, showGrammarIntro: Boolean, onGrammarIntroDismissed: Runnable?) {
        composeView.setContent {
            // Every dialog and the tracker are composed inside AppTheme, so they share one theme.
            AppTheme {
                // The intro dialog shows only when BooleanFlags.isDebugOff() is true and
                // showGrammarIntro is set. Dismissing it turns it off for the life of this
                // composition.
                var isGrammarIntroVisible by remember { mutableStateOf(BooleanFlags.isDebugOff() && showGrammarIntro) }
                // Set only by the tracker's goal tap and cleared by the goal dialog's dismiss,
                // save and stop callbacks.
                var isGoalDialogVisible by remember { mutableStateOf(false) }
                // Set only by the tracker's edit callback, which the tracker shows on the week's
                // title.
                var isReminderDialogVisible by remember { mutableStateOf(false) }
                // Raised only from the reminder save path when permission is missing.
                var showPermissionDialog by remember { mutableStateOf(false) }
                // Raised only when the permission request returns denied and the permission is
                // still not granted.
                var showSettingsDialog by remember { mutableStateOf(false) }
                // Holds a deferred reminder save until the permission flow ends; every exit path
                // (grant, denial, dismiss, pre-13 confirm) sets it back to null so a stale save
                // cannot run later.
                var pendingPermissionAction by remember { mutableStateOf<(() -> Unit)?>(null) }
                // Used for the permission check, the package name and uid, and starting the
                // settings activity.
                val context = LocalContext.current

                // Dismissal both hides the intro and tells the caller through the optional
                // Runnable; a null Runnable is skipped.
                YyGrammarIntroDialog(
                    visible = isGrammarIntroVisible,
                    onDismiss = {
                        isGrammarIntroVisible = false
                        onGrammarIntroDismissed?.run()
                    }
                )

                // A non-null goal progress means a goal exists, so the stop option is offered only
                // then; save and stop both close the dialog after updating the view model.
                WeeklyGoalSetupDialog(
                    show = isGoalDialogVisible,
                    showStopGoal = viewModel.getGoalProgress() != null,
                    goal = viewModel.getGoalProgress(),
                    onDismiss = { isGoalDialogVisible = false },
                    onSave = { goal ->
                        viewModel.setWeeklyGoal(goal)
                        isGoalDialogVisible = false
                    },
                    onStopGoal = {
                        viewModel.clearWeeklyGoal()
                        isGoalDialogVisible = false
                    }
                )

                // Rationale dialog shown before the system permission request; its message embeds
                // the app name.
                ConfirmDialog(
                    visible = showPermissionDialog,
                    title = stringResource(R.string.weekly_goal_permission_dialog_title),
                    message = stringResource(
                        R.string.weekly_goal_permission_dialog_message,
                        stringResource(R.string.app_name)
                    ),
                    confirmText = stringResource(R.string.weekly_goal_permission_dialog_confirm),
                    dismissText = stringResource(R.string.weekly_goal_permission_dialog_dismiss),
                    onConfirm = {
                        showPermissionDialog = false
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // The result callback runs after the system prompt; the pending action
                            // is cleared only here, so it survives until the outcome is known.
                            PermissionHelper.request("android.permission.POST_NOTIFICATIONS") { granted ->
                                if (granted) {
                                    // Granted: the parked reminder save runs now, e.g. setReminder
                                    // with the chosen type, 9, 0 and the chosen days.
                                    pendingPermissionAction?.invoke()
                                } else if (!PermissionHelper.isGranted("android.permission.POST_NOTIFICATIONS")) {
                                    // Denied and still not granted: offer the settings route
                                    // instead of asking again.
                                    showSettingsDialog = true
                                }
                                pendingPermissionAction = null
                            }
                        } else {
                            // Below Android 13 there is no runtime request, so the parked action
                            // runs at once.
                            pendingPermissionAction?.invoke()
                            pendingPermissionAction = null
                        }
                    },
                    onDismiss = {
                        showPermissionDialog = false
                        pendingPermissionAction = null
                    }
                )

                // Second-stage dialog that sends the user to the system notification settings for
                // this app.
                ConfirmDialog(
                    visible = showSettingsDialog,
                    title = stringResource(R.string.weekly_goal_settings_dialog_title),
                    message = stringResource(
                        R.string.weekly_goal_settings_dialog_message,
                        stringResource(R.string.app_name)
                    ),
                    confirmText = stringResource(R.string.weekly_goal_settings_dialog_confirm),
                    dismissText = stringResource(R.string.weekly_goal_settings_dialog_dismiss),
                    onConfirm = {
                        showSettingsDialog = false
                        val settingsIntent: Intent
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Android 8.0 and later identify the app by the APP_PACKAGE extra.
                            settingsIntent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            settingsIntent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
                        } else {
                            settingsIntent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            // Older releases read the app_package and app_uid extras instead.
                            settingsIntent.putExtra("app_package", context.packageName)
                            settingsIntent.putExtra("app_uid", context.applicationInfo.uid)
                        }
                        context.startActivity(settingsIntent)
                    },
                    onDismiss = { showSettingsDialog = false }
                )

                // A null result means no reminder exists yet, so the dialog opens as new with 9:00
                // and no days selected.
                val reminderSettings = viewModel.getReminderSettings()

                ReminderSetupDialog(
                    showDialog = isReminderDialogVisible,
                    isNew = reminderSettings == null,
                    type = reminderSettings?.type,
                    hour = reminderSettings?.hour ?: 9,
                    minute = reminderSettings?.minute ?: 0,
                    selectedDays = reminderSettings?.days ?: emptySet(),
                    onDismiss = { isReminderDialogVisible = false },
                    onSave = { reminderType, hour, minute, days ->
                        // On Android 13+ the reminder is only saved once the notification permission is granted
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
                        ) {
                            // The closure captures the chosen type, time and days, so they survive
                            // the reminder dialog closing before permission is decided.
                            pendingPermissionAction = {
                                viewModel.setReminder(reminderType, hour, minute, days)
                            }
                            // The reminder dialog is hidden before the rationale dialog is raised,
                            // so the two are never shown together.
                            isReminderDialogVisible = false
                            showPermissionDialog = true
                        } else {
                            // Permission present or not required: save immediately.
                            viewModel.setReminder(reminderType, hour, minute, days)
                            isReminderDialogVisible = false
                        }
                    },
                    onExtra = {
                        viewModel.cancelReminder()
                        isReminderDialogVisible = false
                    }
                )

                // The edit callbacks only flip visibility flags. The dialogs declared above render
                // from those flags on the next recomposition. Tapping the week's title edits the
                // reminder; the tracker's Edit (or add-goal) button edits the goal.
                showWeeklyGoal(
                    currentWeek = viewModel.getGoalState(),
                    weeklyGoal = viewModel.getGoalProgress(),
                    goalTarget = viewModel.getActivityCount(),
                    label = viewModel.getWeekLabel(),
                    showLabel = true,
                    showIcon = viewModel.hasSessionsInPreviousWeek(),
                    showNav = true,
                    onPrevious = { viewModel.selectPreviousWeek() }.takeIf { viewModel.isWeekAfterLastRead() },
                    onNext = { viewModel.selectNextWeek() }.takeIf { viewModel.isWeekBeforeToday() },
                    onEdit = { isReminderDialogVisible = true },
                    onGoalTap = { isGoalDialogVisible = true }
                )
            }
        }
    }
}
