package app.reading

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.o_2
import com.github.mikephil.charting.charts.LineChart
import org.pridara.duchinese.R
import org.pridara.duchinese.models.json.FinishedReadingChartResponse
import s5.j_2
import t5.p_2
import t5.q_2
import app.chart.format.c_2

class ReadingChartFragment : o_2() {
    private lateinit var loadingView: View
    private lateinit var lineChart: LineChart

    override fun z1(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_reading_chart, container, false)

        loadingView = view.findViewById(R.id.reading_chart_loading)
        // The loading view stays visible until showChartData is called.
        showLoading()

        lineChart = view.findViewById(R.id.reading_chart)
        lineChart.setScaleEnabled(false)
        val legend = lineChart.getLegend()
        legend.g(false)

        val description = lineChart.getDescription()
        description.g(false)

        lineChart.setDrawBorders(true)
        lineChart.setBorderColor(I1.a_2.c(lineChart.getContext(), R.color.app_line))

        lineChart.setNoDataTextColor(I1.a_2.c(lineChart.getContext(), R.color.app_text_secondary))

        val xAxis = lineChart.getXAxis()
        xAxis.P(false)
        xAxis.O(false)
        xAxis.J(0)
        xAxis.a0(true)

        val axisLeft = lineChart.getAxisLeft()
        axisLeft.P(false)
        axisLeft.O(false)
        axisLeft.J(0)

        axisLeft.Q(1.0f)

        val axisRight = lineChart.getAxisRight()
        axisRight.O(false)
        axisRight.P(false)
        axisRight.J(0)

        return view
    }

    private fun hideLoading() {
        loadingView.visibility = View.GONE
    }

    private fun showLoading() {
        loadingView.visibility = View.VISIBLE
    }

    fun showChartData(data: List<FinishedReadingChartResponse.ChartData>) {
        // Loading is hidden even for empty data, so the cleared chart shows its no-data text.
        hideLoading()

        if (data.isEmpty()) {
            lineChart.setData(null)
            lineChart.invalidate()
            return
        }

        val newReadEntries = ArrayList<t5.o_2>()
        val learnedEntries = ArrayList<t5.o_2>()

        for (point in data) {
            newReadEntries.add(t5.o_2(point.x.toFloat(), point.newCount.toFloat()))
            learnedEntries.add(t5.o_2(point.x.toFloat(), point.learnedCount.toFloat()))
        }

        val newReadDataSet = q_2(newReadEntries, "new-read")
        newReadDataSet.A(10f)
        newReadDataSet.l1(2f)
        newReadDataSet.j1(255)
        newReadDataSet.p1(3f)
        newReadDataSet.r1(q_2.a_2.HORIZONTAL_BEZIER)
        newReadDataSet.a(c_2(0))
        newReadDataSet.q1(true)
        newReadDataSet.i1(true)
        newReadDataSet.Z0(false)
        // If u0() returns null, these colors keep their defaults.
        u0()?.let { context ->
            newReadDataSet.k1(I1.a_2.c(context, R.color.app_emerald))
            newReadDataSet.X0(I1.a_2.c(context, R.color.app_emerald_background))
            newReadDataSet.k0(
                I1.a_2.c(
                    context,
                    R.color.app_text_reversed
                )
            )
            newReadDataSet.n1(I1.a_2.c(context, R.color.app_emerald_background))
            newReadDataSet.o1(I1.a_2.c(context, R.color.app_emerald_background))
        }
        newReadDataSet.a1(true)

        val learnedDataSet = q_2(learnedEntries, "learned")
        learnedDataSet.A(10f)
        learnedDataSet.l1(2f)
        learnedDataSet.j1(255)
        learnedDataSet.p1(3f)
        learnedDataSet.r1(q_2.a_2.HORIZONTAL_BEZIER)
        learnedDataSet.a(c_2(0))
        learnedDataSet.q1(true)
        learnedDataSet.i1(true)
        learnedDataSet.Z0(false)
        u0()?.let { context ->
            learnedDataSet.k1(I1.a_2.c(context, R.color.app_blue))
            learnedDataSet.X0(I1.a_2.c(context, R.color.app_blue_background))
            learnedDataSet.k0(
                I1.a_2.c(
                    context,
                    R.color.app_text_reversed
                )
            )
            learnedDataSet.o1(I1.a_2.c(context, R.color.app_blue_background))
            learnedDataSet.n1(I1.a_2.c(context, R.color.app_blue_background))
        }
        learnedDataSet.a1(true)
        // New-read entries use the left axis and learned entries the right, so each line gets its
        // own scale.
        learnedDataSet.W0(j_2.a_2.RIGHT)

        val lineData = p_2(newReadDataSet, learnedDataSet)
        lineChart.setData(lineData)
        // Forcing one label per entry keeps each x value labelled.
        lineChart.getXAxis().T(newReadDataSet.M0(), true)
        lineChart.invalidate()

        // These bounds are read after setData so they cover both sets. With no line data, all four
        // are 0.
        val leftMax = lineChart.getLineData()?.p(j_2.a_2.LEFT) ?: 0f
        val leftMin = lineChart.getLineData()?.r(j_2.a_2.LEFT) ?: 0f
        val rightMax = lineChart.getLineData()?.p(j_2.a_2.RIGHT) ?: 0f
        val rightMin = lineChart.getLineData()?.r(j_2.a_2.RIGHT) ?: 0f

        // The left axis is widened downwards and the right axis upwards,
        // so the two lines are drawn apart from each other.
        val leftMaxModified: Double
        val leftMinModified: Double
        if (newReadDataSet.isUniform) {
            // For a constant value of 4, the axis runs from 2 to 6.
            leftMaxModified = leftMax * 1.5
            leftMinModified = leftMin * (1.5 - 1)
        } else {
            // For example, min 2 and max 10 give an axis of -7.6 to 11.6, so the line sits in the
            // upper part.
            leftMaxModified = leftMax * 1.2 + (1 - 1.2) * leftMin
            leftMinModified = 2 * leftMin - leftMaxModified
        }
        val rightMaxModified: Double
        val rightMinModified: Double
        if (learnedDataSet.isUniform) {
            // For a constant value of 4, the axis runs from 2 to 8, keeping this line below the
            // left one.
            rightMaxModified = rightMax * 2.0
            rightMinModified = rightMin * (1.5 - 1)
        } else {
            // For example, min 2 and max 10 give an axis of 0.4 to 19.6, so the line sits in the
            // lower half.
            rightMinModified = rightMin * 1.2 + (1 - 1.2) * rightMax
            rightMaxModified = 2 * rightMax - rightMinModified
        }

        var leftMinFinal = leftMinModified
        var rightMaxFinal = rightMaxModified
        // Both size checks run first, so indexes 0 to 2 are never out of range. With leftMin 2 and
        // leftMax 10, the left minimum drops to -12.4.
        if (newReadEntries.size >= 3 && learnedEntries.size >= 3 && (newReadEntries[0].c() == newReadEntries[1].c() || learnedEntries[1].c() == learnedEntries[2].c())) {
            leftMinFinal = leftMin * (1 + 1.5) - 1.5 * leftMaxModified
            rightMaxFinal = (1 + 1.5) * rightMax - 1.5 * rightMinModified
        }

        lineChart.getAxisLeft().L(leftMinFinal.toFloat())
        lineChart.getAxisLeft().K(leftMaxModified.toFloat())
        lineChart.getAxisRight().L(rightMinModified.toFloat())
        lineChart.getAxisRight().K(rightMaxFinal.toFloat())
    }

    companion object {
        @JvmStatic
        fun create(): ReadingChartFragment {
            return ReadingChartFragment()
        }
    }
}
