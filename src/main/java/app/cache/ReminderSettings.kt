/*
 * Reminder schedule built by ReminderPreferences.load; days is empty for EVERYDAY.
 */
package app.cache

import app.ui.goals.ReminderType

data class ReminderSettings(
    val type: ReminderType,
    val hour: Int,
    val minute: Int,
    val days: Set<Int>,
)
