package core

import android.content.Context
import app.cache.ReminderPreferences
import app.cache.ReminderSettings
import app.notifications.ReminderScheduler
import app.ui.goals.ReminderType

/**
 * The daily reading reminder that the main screen arms at every start, through the scheduler of
 * the reminders the user sets: at the time given here every day, unless the user chose a reminder
 * of their own, which is armed instead.
 */
object Reminders {
    private var hour = 10
    private var minute = 10

    fun setHour(hour: Int) {
        this.hour = hour
    }

    fun setMinute(minute: Int) {
        this.minute = minute
    }

    fun schedule(context: Context) {
        val settings = ReminderPreferences(context).load() ?: ReminderSettings(ReminderType.EVERYDAY, hour, minute, emptySet())
        ReminderScheduler.schedule(context, settings)
    }
}
