package app.chart

import app.content2.toWeekdayName
import java.util.Date
import s5.a_2
import t5.o_2
import app.chart.format.e_2

class DateAxisFormatter2(values: List<o_2>) : e_2() {
    private val dates: List<o_2>

    init {
        this.dates = values
    }

    /**
     * Needs an exact float match with an entry's f(); unmatched axis values get an empty label.
     */
    override fun a(value: Float, axis: a_2?): String {
        return dates.firstOrNull { it.f() == value }?.let { toWeekdayName(it.a() as Date) } ?: ""
    }
}
