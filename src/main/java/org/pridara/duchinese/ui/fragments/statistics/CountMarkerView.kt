/*
 * Chart marker that shows the value of the highlighted stack segment of a bar and draws nothing
 * when that value is zero or less. refreshContent writes the value into the text view, and draw
 * reads it back to decide whether to draw.
 */
package org.pridara.duchinese.ui.fragments.statistics

import android.content.Context
import android.graphics.Canvas
import android.widget.TextView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import org.pridara.duchinese.R

internal class CountMarkerView : MarkerView {

    private lateinit var countText: TextView

    constructor(context: Context?) : super(context, R.layout.marker_count_view)

    /**
     * The offset uses the view's width and height as they are during construction, aiming to
     * centre the marker horizontally and place it 5 px above the point.
     */
    constructor(context: Context?, chart: BarChart) : this(context) {
        chartView = chart
        countText = findViewById(R.id.count)
        setOffset(-width * 0.5F, -height - 5F)
    }

    override fun draw(canvas: Canvas?, posX: Float, posY: Float) {
        // The text is always an integer written by refreshContent.
        val value = countText.text.toString().toInt()

        if (value <= 0) {
            return
        }

        super.draw(canvas, posX, posY)
    }

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        val entry = e as? BarEntry
        val index = highlight?.stackIndex

        // For yVals [3, 5] and stack index 1 this gives 5. A non-bar entry, a missing index or an
        // index out of range gives 0, which hides the marker.
        val value =
            if (entry != null && index != null && index < entry.yVals.size) {
                entry.yVals[index].toInt()
            } else {
                0
            }

        countText.text = value.toString()

        super.refreshContent(e, highlight)
    }
}
