/*
 * Date helpers for counting whole days and for English-locale formatting; day boundaries follow
 * the default time zone.
 */
package app.content2

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Both dates are moved to midnight first, so 15:00 on the 3rd against 08:00 on the 1st gives 2; an
 * earlier receiver gives a negative count.
 */
fun Date.daysBetween(other: Date) =
    TimeUnit.DAYS.convert(
        this.startOfDay().time - other.startOfDay().time,
        TimeUnit.MILLISECONDS
    )

fun Date.startOfDay(): Date {
    val date = Calendar.getInstance()
    date.time = this
    date.set(Calendar.HOUR_OF_DAY, 0)
    date.set(Calendar.MINUTE, 0)
    date.set(Calendar.SECOND, 0)
    date.set(Calendar.MILLISECOND, 0)
    return date.time
}

/**
 * Builds a new formatter on each call, fixed to English names such as "Mon".
 */
@SuppressLint("SimpleDateFormat")
private fun createFormat(pattern: String) = SimpleDateFormat(pattern, Locale.ENGLISH)

fun Date.toWeekdayName(): String = createFormat("EEE").format(this)

fun Date.formatWith(format: String): String {
    val fmt = createFormat(format)
    fmt.applyPattern(format)
    return fmt.format(this)
}
