/*
 * Builds the reading chart's two filled lines from a reading response: new-word counts and
 * learned-word counts. Both use each point's index as x and carry its date as entry data. Each
 * line gets its own line and fill colour resources through applyLineStyle.
 */
package app.chart

import android.content.Context
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import org.pridara.duchinese.R
import org.pridara.duchinese.models.json.ReadingLineChartResponse

/**
 * Both lines are built from the same chartData order, so their x positions line up point for
 * point.
 */
fun ReadingLineChartResponse.toReadingLines(context: Context?): List<LineDataSet> {
    return listOf(
        LineDataSet(
            chartData.mapIndexed { index, point ->
                Entry(
                    index.toFloat(),
                    point.newCount.toFloat(),
                    point.date
                )
            },
            "New words"
        ).applyLineStyle(context, R.color.color_chart_words_line, R.color.color_chart_words_fill),
        LineDataSet(
            chartData.mapIndexed { index, point ->
                Entry(
                    index.toFloat(),
                    point.learnedCount.toFloat(),
                    point.date
                )
            },
            "Learned words"
        ).applyLineStyle(context, R.color.color_chart_characters_line, R.color.color_chart_characters_fill)
    )
}
