/*
 * Turns timestamps into local-midnight day stamps counted in seconds, and formats those stamps as
 * yyyy-MM-dd.
 */
package app.content2

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DayUtils {
    @JvmStatic fun formatDayStamp(truncatedDayTime: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // The input is in seconds, as truncateToDay returns, so it is scaled back to milliseconds.
        return sdf.format(Date(truncatedDayTime*1000))
    }
    @JvmStatic fun truncateToDay(timestampInMilliseconds: Long): Long {
        val date = Calendar.getInstance()
        date.timeInMillis = timestampInMilliseconds
        date.set(Calendar.HOUR_OF_DAY, 0)
        date.set(Calendar.MINUTE, 0)
        date.set(Calendar.SECOND, 0)
        date.set(Calendar.MILLISECOND, 0)
        return date.timeInMillis / 1000
    }
}
