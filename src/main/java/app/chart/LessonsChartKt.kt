/*
 * Turns a lessons chart response into one stacked bar set and a set of per-level cumulative lines.
 * Both use each point's list index as x and attach the point's date as entry data.
 */
package app.chart

import android.content.Context
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.json.LessonsChartResponse

fun LessonsChartResponse.toLessonsChart(context: Context?): List<BarDataSet> {
    // Stack values come from lessonCounts, whose order must match the level colours applied by
    // applyBarStyle.
    val entries = chartData.mapIndexed { index, point ->
        BarEntry(
            index.toFloat(),
            point.lessonCounts().toFloatArray(),
            point.date
        )
    }

    return listOf(
        BarDataSet(entries, "Lessons").applyBarStyle(context)
    )
}

fun LessonsChartResponse.toLessonLevelLines(context: Context?): List<LineDataSet> {
    val entries: Map<CoreWord.Level, MutableList<Entry>> = CoreWord.Level.getAllLevels().associateWith {
        mutableListOf()
    }

    // A level's y is the running total of that level and every earlier level in getAllLevels
    // order, with a missing level counting as 0. For example, counts 2, 3 and 1 give y values 2, 5
    // and 6, so the lines nest like a stacked area.
    chartData.forEachIndexed { index, point ->
        var cumulative = 0

        CoreWord.Level.getAllLevels().forEach { level ->
            cumulative += point.levels[level] ?: 0
            entries[level]?.add(
                Entry(
                    index.toFloat(),
                    cumulative.toFloat(),
                    point.date
                )
            )
        }
    }

    // Empty lists occur only when chartData is empty and are dropped. Reversing puts the last
    // level, which has the largest totals, first in the list.
    return entries.mapNotNull { (level, values) ->
        values.takeIf { it.isNotEmpty() }
            ?.let { LineDataSet(it, level.title).applyLevelStyle(context, level) }
    }.reversed()
}
