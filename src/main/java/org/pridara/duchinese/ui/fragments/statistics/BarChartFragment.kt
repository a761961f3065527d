/*
 * Draws one bar series on a BarChart that onCreateView styles once and setDataSets fills whenever
 * new data arrives. setDataSets takes the last of the given data sets and picks an x-axis label
 * formatter from the time segment that newInstance stored in the arguments. It also tops the left
 * axis above the tallest bar, attaches a count marker and styles the value labels. onCreateView
 * assigns both lateinit fields, so it must run before setDataSets. An empty list, or a last set
 * with no entries, clears the chart instead.
 */
package org.pridara.duchinese.ui.fragments.statistics

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.DefaultValueFormatter
import org.pridara.duchinese.R
import app.chart.DateAxisFormatter
import app.chart.TimeSegment
import app.chart.WeekAxisFormatter

class BarChartFragment : BaseStatisticsFragment<BarDataSet>() {
    companion object {
        /**
         * The segment is stored under "timeSegment", the key onCreateView reads back; a fragment
         * created without these arguments makes that non-null cast throw.
         */
        fun newInstance(timeSegment: TimeSegment): BarChartFragment {
            val args = Bundle().apply {
                putSerializable("timeSegment", timeSegment)
            }
            return BarChartFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Assigned only in onCreateView, so calling setDataSets before the view exists throws on this
     * uninitialized lateinit field.
     */
    private lateinit var mChartView: BarChart
    private lateinit var mTimeSegment: TimeSegment

    /**
     * Only the last set is drawn and any earlier sets are ignored; its entries drive the axis
     * labels, the axis top and the values.
     */
    fun setDataSets(dataSets: List<BarDataSet>) {
        if (dataSets.isNullOrEmpty()) {
            // do not draw anything
            mChartView.setData(null)
            mChartView.clear()
        } else {
            val dataSet = dataSets.last()
            val entries = dataSet.values
            // A last set with no entries is cleared just like an empty list, which also keeps
            // maxOf below from running on an empty collection.
            if (entries.isEmpty()) {
                mChartView.setData(null)
                mChartView.clear()
            } else {
                updateXAxisFormatter(entries)

                // One x label per entry, so a seven-entry week gets seven labels.
                mChartView.xAxis.setLabelCount(dataSet.entryCount)

                // leave some room above the tallest bar
                mChartView.axisLeft.setAxisMaximum(entries.maxOf { entry -> entry.y } * 1.2F)
                mChartView.setDrawMarkers(true)
                // A new marker is built on every call and bound to this chart.
                mChartView.marker = CountMarkerView(context, mChartView)

                val data = BarData(*arrayOf(dataSet))

                // Without a context the styling is skipped and the values keep the chart defaults,
                // but the data is still set.
                context?.let { context ->
                    data.setValueTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                    data.setValueTextSize(context.resources.getInteger(R.integer.text_size_small_label).toFloat())
                    data.setValueTypeface(Typeface.createFromAsset(context.assets, "fonts/NotoSans-Regular.ttf"))
                    // Zero decimal places, so the values print as whole counts.
                    data.setValueFormatter(DefaultValueFormatter(0))
                }

                mChartView.setData(data)
            }
        }

        // Both branches need this redraw before a clear or new data appears on screen.
        mChartView.invalidate()
    }

    /**
     * WEEK uses WeekAxisFormatter, and ALL and MONTH use DateAxisFormatter, which also needs the
     * context; with no context the previous formatter stays in place.
     */
    private fun updateXAxisFormatter(entries: List<BarEntry>) {
        context?.let { context ->
            mChartView.xAxis.setValueFormatter(when (mTimeSegment) {
                TimeSegment.WEEK -> WeekAxisFormatter(entries)
                TimeSegment.ALL, TimeSegment.MONTH -> DateAxisFormatter(context, entries)
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_statistics_bar_chart, container, false)

        mChartView = view.findViewById(R.id.chart)
        // Zoom is off, and the legend and description are hidden.
        mChartView.setScaleEnabled(false)
        mChartView.legend.setEnabled(false)
        mChartView.legend.setForm(Legend.LegendForm.LINE)
        mChartView.description.setEnabled(false)

        mChartView.setDrawBorders(true)
        mChartView.setBorderColor(ContextCompat.getColor(mChartView.context, R.color.colorChartBorder))
        mChartView.setExtraBottomOffset(10.0f)
        mChartView.setNoDataTextColor(ContextCompat.getColor(mChartView.context, R.color.colorText))

        mChartView.xAxis.let { xAxis ->
            xAxis.setDrawAxisLine(false)
            xAxis.setDrawLabels(true)
            xAxis.setCenterAxisLabels(false)
            xAxis.setDrawGridLines(false)
            // Keeps the first and last x labels from being cut off at the chart edges.
            xAxis.setAvoidFirstLastClipping(true)
            context?.let { context ->
                xAxis.setTypeface(Typeface.createFromAsset(context.assets, "fonts/NotoSans-Regular.ttf"))
                xAxis.setTextSize(context.resources.getInteger(R.integer.text_size_label).toFloat())
                xAxis.setTextColor(ContextCompat.getColor(context, R.color.colorText))
            }
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
            xAxis.setAxisLineColor(0)
            // Limits x labels to whole-number steps.
            xAxis.setGranularity(1.0f)
        }

        mChartView.axisLeft.let { axisLeft ->
            axisLeft.setDrawGridLines(false)
            // Bars start from zero so their heights compare from a common base.
            axisLeft.setAxisMinimum(0f)
            // Limits left-axis labels to whole-number steps, matching the whole-number value
            // formatter below.
            axisLeft.setGranularity(1.0f)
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
            // The right axis draws no labels, so the left axis alone carries the scale.
            axisRight.setDrawLabels(false)
            axisRight.setAxisLineColor(0)
        }

        // This is read after the chart setup, and the key must match the one used in newInstance.
        mTimeSegment = arguments?.getSerializable("timeSegment") as TimeSegment

        return view
    }
}
