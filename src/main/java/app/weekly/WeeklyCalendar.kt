package app.weekly

/**
 * One week as the goal views show it: today's weekday (null for any other week) and the days on
 * which something was read.
 */
class WeeklyCalendar(
    markedWeekday: Weekday?,
    markedDays: Set<Weekday>,
) {
    val todaysDay: Weekday? = markedWeekday
    val selectedDays: Set<Weekday> = markedDays
}
