/*
 * Draws one or more line series on a LineChart and marks proficiency level thresholds as
 * horizontal limit lines on the left axis. onCreateView styles the chart and reads the time
 * segment from the arguments, which setDataSets uses to choose the x-axis label formatter.
 * setProficiencyLevelLimits reads the current line data's maximum to size the axis, so calling it
 * after setDataSets scales to that data, while calling it before scales only to the limits. Both
 * setters use the lateinit chart and need onCreateView to have run.
 */
package org.pridara.duchinese.ui.fragments.statistics

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.DefaultValueFormatter
import org.pridara.duchinese.R
import org.pridara.duchinese.models.CoreWord
import app.chart.DateAxisFormatter
import app.chart.ExpandType
import app.chart.TimeSegment
import app.chart.WeekAxisFormatter
import app.chart.applyAxisStyle

class LineChartFragment : BaseStatisticsFragment<LineDataSet>() {
    companion object {
        /**
         * Both values go into the arguments, but onCreateView here reads back only the time
         * segment.
         */
        fun newInstance(type: ExpandType, timeSegment: TimeSegment): LineChartFragment {
            val args = Bundle()
            args.putSerializable("statisticsType", type)
            args.putSerializable("timeSegment", timeSegment)
            val fragment = LineChartFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var mChartView: LineChart
    private lateinit var mTimeSegment: TimeSegment

    /**
     * Removes the old limit lines first, so repeated calls replace them instead of stacking; an
     * empty list leaves the axis with no limit lines and the axis maximum unchanged.
     */
    fun setProficiencyLevelLimits(proficiencyLevelLimits: List<Pair<CoreWord.Level, Int>>) {
        mChartView.axisLeft.removeAllLimitLines()

        if (proficiencyLevelLimits.isEmpty()) {
            return
        }

        // Each pair becomes a line at its Int value, labelled with the level's title and styled by
        // applyAxisStyle.
        proficiencyLevelLimits.map { levelLimit ->
            LimitLine(levelLimit.second.toFloat(), levelLimit.first.title).applyAxisStyle(context)
        }.forEach { chartLine ->
            mChartView.axisLeft.addLimitLine(chartLine)
        }

        val limits = proficiencyLevelLimits.map { l -> l.second }.toIntArray()
        // With no line data yet the maximum is 0, so the axis scales to the first limit alone.
        val max = mChartView.lineData?.yMax ?: 0.0f
        // scale the axis to the first level limit above the data, or the highest one
        val nextLimit = limits.find { limit -> limit > max } ?: limits.last()
        // With limits 50, 100, 200 and a data maximum of 80, the first limit above is 100 and the
        // axis tops at 115. With a maximum of 250, the last limit, 200, is used and max(230, 250)
        // keeps 250. find returns the first match in list order.
        mChartView.axisLeft.setAxisMaximum(Math.max(nextLimit * 1.15f, max))
        // Makes the chart recompute itself with the new limits and axis maximum.
        mChartView.notifyDataSetChanged()
    }

    /**
     * All sets are drawn together, while the label count and formatter come from the last set
     * only.
     */
    fun setDataSets(dataSets: List<LineDataSet>) {
        // A last set whose entryCount is not positive is treated the same as having no data.
        if (dataSets.isNullOrEmpty() || dataSets.last().entryCount <= 0) {
            // do not draw anything
            mChartView.setData(null)
            mChartView.clear()
        } else {
            mChartView.setData(LineData(dataSets))
            // Forcing the count makes the chart draw exactly as many x labels as the last set has
            // entries.
            mChartView.xAxis.setLabelCount(dataSets.last().entryCount, true)

            val entries = dataSets.last().values
            context?.let { context ->
                mChartView.xAxis.setValueFormatter(when (mTimeSegment) {
                    TimeSegment.WEEK -> WeekAxisFormatter(entries)
                    TimeSegment.ALL, TimeSegment.MONTH -> DateAxisFormatter(context, entries)
                })
            }
        }

        // Redraws after either branch so a clear or new data appears.
        mChartView.invalidate()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_statistics_line_chart, container, false)

        mChartView = view.findViewById(R.id.chart)
        mChartView.setScaleEnabled(false)
        mChartView.legend.setEnabled(false)
        mChartView.legend.setForm(Legend.LegendForm.LINE)
        mChartView.description.setEnabled(false)
        mChartView.setDrawBorders(true)
        mChartView.setBorderColor(ContextCompat.getColor(mChartView.context, R.color.colorChartBorder))
        mChartView.setExtraBottomOffset(10.0f)
        mChartView.setNoDataTextColor(ContextCompat.getColor(mChartView.context, R.color.colorText))
        // All touch input is off, so lines cannot be tapped, highlighted or dragged.
        mChartView.setTouchEnabled(false)

        mChartView.xAxis.let { xAxis ->
            xAxis.setDrawAxisLine(false)
            xAxis.setDrawLabels(true)
            xAxis.setCenterAxisLabels(false)
            xAxis.setDrawGridLines(false)
            xAxis.setAvoidFirstLastClipping(true)
            context?.let { context ->
                xAxis.setTypeface(Typeface.createFromAsset(context.assets, "fonts/NotoSans-Regular.ttf"))
                xAxis.setTextSize(context.resources.getInteger(R.integer.text_size_label).toFloat())
                xAxis.setTextColor(ContextCompat.getColor(context, R.color.colorText))
            }
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
            xAxis.setAxisLineColor(0)
        }

        mChartView.axisLeft.let { axisLeft ->
            axisLeft.setDrawGridLines(false)
            // Only the minimum is fixed here; the maximum is set in setProficiencyLevelLimits.
            axisLeft.setAxisMinimum(0f)
            axisLeft.setAxisLineColor(0)
            axisLeft.setValueFormatter(DefaultValueFormatter(0))
            context?.let { context ->
                axisLeft.setGridColor(ContextCompat.getColor(context, R.color.colorLimit))
                axisLeft.setTextColor(ContextCompat.getColor(context, R.color.colorText))
                axisLeft.setTypeface(Typeface.createFromAsset(context.assets, "fonts/NotoSans-Regular.ttf"))
                axisLeft.setTextSize(context.resources.getInteger(R.integer.text_size_label).toFloat())
            }
        }

        mChartView.axisRight.let { axisRight ->
            axisRight.setDrawGridLines(false)
            axisRight.setDrawLabels(false)
            axisRight.setAxisLineColor(0)
        }

        // Must match the key written in newInstance, and the cast throws if the arguments are
        // missing.
        mTimeSegment = arguments?.getSerializable("timeSegment") as TimeSegment

        return view
    }
}
