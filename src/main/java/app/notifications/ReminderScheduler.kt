/*
 * Keeps a single study reminder as a wake-up alarm that broadcasts to ReminderReceiver. schedule
 * computes the next matching time from the settings and registers it, and cancel removes it. Both
 * use the same PendingIntent, so a new schedule replaces the earlier alarm.
 */
package app.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.cache.ReminderSettings
import app.ui.goals.ReminderType
import java.util.Calendar
import org.pridara.duchinese.services.notifications.ReminderReceiver

internal object ReminderScheduler {
    private const val REQUEST_CODE = 0

    fun schedule(context: Context, settings: ReminderSettings) {
        val triggerTime = nextTriggerMillis(settings)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // From API 23, setAndAllowWhileIdle lets the alarm fire in Doze. Older versions use plain
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, reminderIntent(context))
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, reminderIntent(context))
        }
    }

    fun cancel(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(reminderIntent(context))
    }

    fun nextTriggerMillis(settings: ReminderSettings): Long {
        val now = Calendar.getInstance()
        val candidate = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, settings.hour)
            set(Calendar.MINUTE, settings.minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Checks today and the next six days at the set time. Example: at 09:00 with an everyday
        // 08:00 reminder, today's 08:00 is not after now, so tomorrow at 08:00 is returned. If no
        // day matches, the time seven days ahead is returned.
        repeat(7) {
            if (candidate.after(now) && matchesDay(settings, candidate)) {
                return candidate.timeInMillis
            }
            candidate.add(Calendar.DAY_OF_YEAR, 1)
        }
        return candidate.timeInMillis
    }

    // Calendar.DAY_OF_WEEK: Sunday=1..Saturday=7 → remap to Monday=1..Sunday=7
    private fun matchesDay(settings: ReminderSettings, cal: Calendar): Boolean = when (settings.type) {
        ReminderType.EVERYDAY -> true
        ReminderType.CHOSEN_DAYS -> {
            val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
            val mondayBased = if (dayOfWeek == Calendar.SUNDAY) 7 else dayOfWeek - 1
            // Example: Sunday (1) maps to 7 and Wednesday (4) maps to 3, so days must hold
            // Monday-based numbers.
            mondayBased in settings.days
        }
    }

    /**
     * The fixed request code and target keep this intent equal across calls.
     */
    private fun reminderIntent(context: Context): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
