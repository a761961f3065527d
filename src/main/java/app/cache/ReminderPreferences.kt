/*
 * Stores one reminder schedule as a single string in private shared preferences; save encodes it
 * and load parses it back into ReminderSettings.
 */
package app.cache

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.ui.goals.ReminderType
import java.util.Locale

class ReminderPreferences(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("reading_reminder_prefs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY = "reading_reminder_settings"
    }

    /**
     * Any malformed part yields null. For example, "1,3,5|07:30" gives CHOSEN_DAYS {1,3,5} at
     * 7:30, while "0|21:05" gives EVERYDAY. Day entries that are not numbers are dropped without
     * notice.
     */
    fun load(): ReminderSettings? {
        val raw = prefs.getString(KEY, null) ?: return null
        val parts = raw.split("|")
        if (parts.size != 2) return null
        val daysPart = parts[0]
        val timePart = parts[1].split(":")
        val hour = timePart.getOrNull(0)?.toIntOrNull() ?: return null
        val minute = timePart.getOrNull(1)?.toIntOrNull() ?: return null

        return if (daysPart == "0") {
            ReminderSettings(ReminderType.EVERYDAY, hour, minute, emptySet())
        } else {
            val days = daysPart.split(",").mapNotNull { it.toIntOrNull() }.toSet()
            ReminderSettings(ReminderType.CHOSEN_DAYS, hour, minute, days)
        }
    }

    fun save(type: ReminderType, hour: Int, minute: Int, days: Set<Int>) {
        // EVERYDAY is written as "0", so a chosen-day set that holds only 0 reads back as
        // EVERYDAY.
        val daysStr = if (type == ReminderType.EVERYDAY) "0" else days.sorted().joinToString(",")
        // Locale.US keeps the digits ASCII, so load can parse them with toIntOrNull.
        val timeStr = String.format(Locale.US, "%02d:%02d", hour, minute)
        prefs.edit { putString(KEY, "$daysStr|$timeStr") }
    }

    fun clear() {
        prefs.edit { remove(KEY) }
    }
}
