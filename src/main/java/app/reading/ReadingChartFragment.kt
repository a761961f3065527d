/*
 * Draws two series per point, new-read and learned, as filled curved lines on one chart, with a
 * loading view shown until data arrives. onCreateView inflates the layout and strips the chart of
 * legend, description, zooming, grid lines, axis lines and labels. showChartData uses the lateinit
 * views, so it must only be called after onCreateView. It builds one data set per series, binds
 * the learned one to the right axis, then sets each axis range by hand so the new-read line sits
 * high and the learned line sits low.
 */
package app.reading

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.LineChart
import org.pridara.duchinese.R
import org.pridara.duchinese.models.json.FinishedReadingChartResponse
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.DefaultValueFormatter

class ReadingChartFragment : Fragment() {
    private lateinit var loadingView: View
    private lateinit var lineChart: LineChart

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_reading_chart, container, false)

        loadingView = view.findViewById(R.id.reading_chart_loading)
        // The spinner stays visible until the first showChartData call hides it, even when that
        // call brings no points.
        showLoading()

        lineChart = view.findViewById(R.id.reading_chart)
        lineChart.setScaleEnabled(false)
        val legend = lineChart.getLegend()
        legend.setEnabled(false)

        val description = lineChart.getDescription()
        description.setEnabled(false)

        lineChart.setDrawBorders(true)
        lineChart.setBorderColor(ContextCompat.getColor(lineChart.getContext(), R.color.app_line))

        lineChart.setNoDataTextColor(ContextCompat.getColor(lineChart.getContext(), R.color.app_text_secondary))

        val xAxis = lineChart.getXAxis()
        xAxis.setDrawLabels(false)
        xAxis.setDrawGridLines(false)
        xAxis.setAxisLineColor(Color.TRANSPARENT)
        xAxis.setAvoidFirstLastClipping(true)

        val axisLeft = lineChart.getAxisLeft()
        axisLeft.setDrawLabels(false)
        axisLeft.setDrawGridLines(false)
        axisLeft.setAxisLineColor(Color.TRANSPARENT)

        axisLeft.setGranularity(1.0f)

        val axisRight = lineChart.getAxisRight()
        axisRight.setDrawGridLines(false)
        axisRight.setDrawLabels(false)
        axisRight.setAxisLineColor(Color.TRANSPARENT)

        return view
    }

    private fun hideLoading() {
        loadingView.visibility = View.GONE
    }

    private fun showLoading() {
        loadingView.visibility = View.VISIBLE
    }

    /**
     * Replaces the chart's content with the given points; each point's x is shared by both series,
     * with newCount as the left series' y and learnedCount as the right series' y.
     */
    fun showChartData(data: List<FinishedReadingChartResponse.ChartData>) {
        hideLoading()

        // With no points the chart data is cleared, so the chart shows its no-data text in the
        // secondary text colour set in onCreateView.
        if (data.isEmpty()) {
            lineChart.setData(null)
            lineChart.invalidate()
            return
        }

        val newReadEntries = ArrayList<Entry>()
        val learnedEntries = ArrayList<Entry>()

        for (point in data) {
            newReadEntries.add(Entry(point.x.toFloat(), point.newCount.toFloat()))
            learnedEntries.add(Entry(point.x.toFloat(), point.learnedCount.toFloat()))
        }

        // Both data sets get the same styling apart from colours: curved lines, filled area,
        // circles at points, values drawn with zero decimal places and no tap highlighting.
        val newReadDataSet = LineDataSet(newReadEntries, "new-read")
        newReadDataSet.setValueTextSize(10f)
        newReadDataSet.setLineWidth(2f)
        newReadDataSet.setFillAlpha(255)
        newReadDataSet.setCircleRadius(3f)
        newReadDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER)
        newReadDataSet.setValueFormatter(DefaultValueFormatter(0))
        newReadDataSet.setDrawCircles(true)
        newReadDataSet.setDrawFilled(true)
        newReadDataSet.setHighlightEnabled(false)
        // If context is null, these colors keep their defaults.
        context?.let { context ->
            newReadDataSet.setFillColor(ContextCompat.getColor(context, R.color.app_emerald))
            newReadDataSet.setColor(ContextCompat.getColor(context, R.color.app_emerald_background))
            newReadDataSet.setValueTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.app_text_reversed
                )
            )
            newReadDataSet.setCircleColor(ContextCompat.getColor(context, R.color.app_emerald_background))
            newReadDataSet.setCircleHoleColor(ContextCompat.getColor(context, R.color.app_emerald_background))
        }
        newReadDataSet.setDrawValues(true)

        val learnedDataSet = LineDataSet(learnedEntries, "learned")
        learnedDataSet.setValueTextSize(10f)
        learnedDataSet.setLineWidth(2f)
        learnedDataSet.setFillAlpha(255)
        learnedDataSet.setCircleRadius(3f)
        learnedDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER)
        learnedDataSet.setValueFormatter(DefaultValueFormatter(0))
        learnedDataSet.setDrawCircles(true)
        learnedDataSet.setDrawFilled(true)
        learnedDataSet.setHighlightEnabled(false)
        context?.let { context ->
            learnedDataSet.setFillColor(ContextCompat.getColor(context, R.color.app_blue))
            learnedDataSet.setColor(ContextCompat.getColor(context, R.color.app_blue_background))
            learnedDataSet.setValueTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.app_text_reversed
                )
            )
            learnedDataSet.setCircleHoleColor(ContextCompat.getColor(context, R.color.app_blue_background))
            learnedDataSet.setCircleColor(ContextCompat.getColor(context, R.color.app_blue_background))
        }
        learnedDataSet.setDrawValues(true)
        // Only the learned series is bound to the right axis; the new-read series keeps the
        // library's default left axis, which lets the two be scaled independently.
        learnedDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT)

        val lineData = LineData(newReadDataSet, learnedDataSet)
        lineChart.setData(lineData)
        lineChart.getXAxis().setLabelCount(newReadDataSet.entryCount, true)
        lineChart.invalidate()

        val leftMax = lineChart.getLineData()?.getYMax(YAxis.AxisDependency.LEFT) ?: 0f
        val leftMin = lineChart.getLineData()?.getYMin(YAxis.AxisDependency.LEFT) ?: 0f
        val rightMax = lineChart.getLineData()?.getYMax(YAxis.AxisDependency.RIGHT) ?: 0f
        val rightMin = lineChart.getLineData()?.getYMin(YAxis.AxisDependency.RIGHT) ?: 0f

        // The left axis is widened downwards and the right axis upwards,
        // so the two lines are drawn apart from each other.
        val leftMaxModified: Double
        val leftMinModified: Double
        // A flat series has no spread, so its range comes from scaling instead: all values 4 give
        // a left axis of 2 to 6, centring the line.
        if (newReadDataSet.isUniform) {
            leftMaxModified = leftMax * 1.5
            leftMinModified = leftMin * (1.5 - 1)
        } else {
            // Otherwise the top gains a fifth of the spread and the bottom is mirrored below the
            // minimum: values 2 to 12 give a max of 14 and a min of 4 - 14 = -10, so the line
            // fills the upper part of the axis.
            leftMaxModified = leftMax * 1.2 + (1 - 1.2) * leftMin
            leftMinModified = 2 * leftMin - leftMaxModified
        }
        val rightMaxModified: Double
        val rightMinModified: Double
        // A flat learned series gets a range from half to twice its value, e.g. 4 gives 2 to 8,
        // which places the line below centre.
        if (learnedDataSet.isUniform) {
            rightMaxModified = rightMax * 2.0
            rightMinModified = rightMin * (1.5 - 1)
        } else {
            // Here the mirroring runs the other way: values 2 to 12 give a min of 2.4 - 2.4 = 0
            // and a max of 24 - 0 = 24, keeping the line in the lower half.
            rightMinModified = rightMin * 1.2 + (1 - 1.2) * rightMax
            rightMaxModified = 2 * rightMax - rightMinModified
        }

        var leftMinFinal = leftMinModified
        var rightMaxFinal = rightMaxModified
        // The size checks guard the indexing. When the first two new-read values or the second and
        // third learned values tie, both ranges are stretched further; with the numbers above the
        // left minimum drops to 5 - 21 = -16 and the right maximum rises to 30 - 0 = 30.
        if (newReadEntries.size >= 3 && learnedEntries.size >= 3 && (newReadEntries[0].y == newReadEntries[1].y || learnedEntries[1].y == learnedEntries[2].y)) {
            leftMinFinal = leftMin * (1 + 1.5) - 1.5 * leftMaxModified
            rightMaxFinal = (1 + 1.5) * rightMax - 1.5 * rightMinModified
        }

        lineChart.getAxisLeft().setAxisMinimum(leftMinFinal.toFloat())
        lineChart.getAxisLeft().setAxisMaximum(leftMaxModified.toFloat())
        lineChart.getAxisRight().setAxisMinimum(rightMinModified.toFloat())
        lineChart.getAxisRight().setAxisMaximum(rightMaxFinal.toFloat())
    }

    companion object {
        @JvmStatic
        fun create(): ReadingChartFragment {
            return ReadingChartFragment()
        }
    }
}
