package core

import android.content.Context
import androidx.core.content.edit
import app.cache.ReminderPreferences
import app.cache.ReminderSettings
import app.notifications.ReminderScheduler
import app.ui.goals.ReminderType

/**
 * The daily reading reminder that the main screen arms at every start, through the scheduler of
 * the reminders the user sets: the reminder the user chose, or, at the first start only, the time
 * given here every day (later, no stored reminder is the user's "No reminder").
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
        val prefs = context.getSharedPreferences("reading_reminder_prefs", Context.MODE_PRIVATE)
        val settings = ReminderPreferences(context).load() ?: ReminderSettings(ReminderType.EVERYDAY, hour, minute, emptySet())
            .takeUnless { prefs.getBoolean("default_armed", false) } ?: return
        prefs.edit { putBoolean("default_armed", true) }
        ReminderScheduler.schedule(context, settings)
    }
}
