package app.weekly

import java.text.DateFormatSymbols
import java.util.Calendar

/** The days of the week, Monday first, each with its Calendar.DAY_OF_WEEK number. */
enum class Weekday(val number: Int) {
    MONDAY(Calendar.MONDAY),
    TUESDAY(Calendar.TUESDAY),
    WEDNESDAY(Calendar.WEDNESDAY),
    THURSDAY(Calendar.THURSDAY),
    FRIDAY(Calendar.FRIDAY),
    SATURDAY(Calendar.SATURDAY),
    SUNDAY(Calendar.SUNDAY);

    /** The locale's short name, such as "Wed". */
    val abbreviation: String
        get() = DateFormatSymbols.getInstance().shortWeekdays[number]

    companion object {
        val all: List<Weekday> = entries

        /** From a Calendar.DAY_OF_WEEK value (Sunday = 1 ... Saturday = 7). */
        fun fromNumber(number: Int): Weekday? = entries.firstOrNull { it.number == number }
    }
}
