/*
 * Labels a date-indexed x axis with at most two captions: a span description at the start and a
 * "today" caption at the end. Every other position is left blank. Each Entry's data must be a
 * Date, or the cast throws.
 */
package app.chart

import android.content.Context
import app.content2.daysBetween
import app.content2.formatWith
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import java.util.Date
import org.pridara.duchinese.R

class DateAxisFormatter(
    private val context: Context,
    private val entries: List<Entry>
) : ValueFormatter() {

    override fun getAxisLabel(value: Float, axis: AxisBase?): String? {
        val dates = entries.map { it.data as Date }

        // At x ≤ 0 the label depends on the span from the earliest to the latest date. Over 90
        // days shows the earliest date as month, day and year. From 1 to 90 days,
        // earlier_days_format is filled with the day count. Zero days or no entries give an empty
        // label.
        return if (value <= 0f) {
            val earliest = dates.minOrNull()
            val latest = dates.maxOrNull()

            if (earliest == null || latest == null) {
                ""
            } else {
                val days = latest.daysBetween(earliest)
                when {
                    days > 90 -> earliest.formatWith("MMM dd, yyyy")
                    days > 0 -> {
                        val formatString = context.getString(R.string.earlier_days_format)
                        String.format(formatString, days)
                    }
                    else -> ""
                }
            }
        } else if (value >= entries.size - 1) {
            context.getString(R.string.today)
        } else {
            ""
        }
    }
}
