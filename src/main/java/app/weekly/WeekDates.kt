package app.weekly

import app.content2.startOfDay
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Dates of the reading sessions and weekly goals: "yyyy-MM-dd" keys in the default time zone,
// weeks from Monday to Sunday.

private const val DATE_ONLY = "yyyy-MM-dd"

fun formatDateOnly(date: Date): String = SimpleDateFormat(DATE_ONLY, Locale.US).format(date)

fun parseDateOnly(text: String?): Date? {
    if (text == null) return null
    return try {
        SimpleDateFormat(DATE_ONLY, Locale.US).apply { isLenient = false }.parse(text)
    } catch (e: ParseException) {
        null
    }
}

fun currentWeekday(): Weekday = Weekday.fromNumber(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))!!

/** Midnight of the Monday of the date's week. */
fun mondayOf(date: Date): Date {
    val calendar = Calendar.getInstance()
    calendar.time = date.startOfDay()
    // Sunday is the last day of the week, six days after its Monday.
    val sinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
    calendar.add(Calendar.DAY_OF_YEAR, -sinceMonday)
    return calendar.time
}

/** The week from its Monday to its Sunday, such as "Dec 14 – Dec 20". */
fun formatWeekRange(weekStart: Date): String {
    val calendar = Calendar.getInstance()
    calendar.time = weekStart
    calendar.add(Calendar.DAY_OF_YEAR, 6)
    val format = SimpleDateFormat("MMM d", Locale.getDefault())
    return "${format.format(weekStart)} – ${format.format(calendar.time)}"
}

/**
 * The days from today to Sunday that are left for reading: today counts unless
 * [includeActiveWeekday] says that it is already among the days read.
 */
fun daysRemainingInWeek(includeActiveWeekday: Boolean): Int {
    val afterToday = Weekday.all.size - 1 - Weekday.all.indexOf(currentWeekday())
    return if (includeActiveWeekday) afterToday else afterToday + 1
}
