package app.chart

import app.content2.toWeekdayName
import java.util.Date
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter

class WeekAxisFormatter(values: List<Entry>) : ValueFormatter() {
    private val entries: List<Entry>

    init {
        this.entries = values
    }

    /**
     * Needs an exact float match with an entry's x; unmatched axis values get an empty label.
     */
    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        return entries.firstOrNull { it.x == value }?.let { (it.data as Date).toWeekdayName() } ?: ""
    }
}
