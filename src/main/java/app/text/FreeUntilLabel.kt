/*
 * Turns a Date into a short English "Free until" label for the day it falls on, or null when that
 * day is already past, comparing midnights built with the default Calendar.
 */
package app.text

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun Date.freeUntilLabel() : String? {
    val calendar = Calendar.getInstance()
    val today = Date()
    // The zone offset is taken at the current instant and added to the receiver's time before its
    // day is truncated.
    val offset = TimeZone.getDefault().getOffset(today.time).toLong()
    val date = Date(time + offset)
    calendar.time = today
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    val todayday = calendar.time
    calendar.time = date
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    val otherday = calendar.time
    if (otherday < todayday) {
        return null // In the past
    } else if (todayday == otherday) {
        return "Free until today"
    } else {
        // Both values are midnights, so integer division by the milliseconds in a day gives whole
        // days; four days ahead formats a weekday such as "Thu", seven or more a month and day
        // such as "Mar 9".
        val dayoffset = (otherday.time-todayday.time)/(86400000)
        if (dayoffset.toInt() < 7) {
            val dateFormat = SimpleDateFormat("EEE", Locale.ENGLISH)
            return "Free until ${dateFormat.format(date)}"
        } else {
            val dateFormat = SimpleDateFormat("MMM d", Locale.ENGLISH)
            return "Free until ${dateFormat.format(date)}"
        }
    }
}
