/*
 * Extension functions that give MPAndroidChart limit lines, line data sets and bar data sets a
 * shared look, each returning its receiver from apply so it can be chained onto a constructor.
 * Settings that need no Context are always applied. Colours, typeface and text size are set only
 * when a Context is passed, so a null context leaves the library defaults for those.
 */
package app.chart

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.LineDataSet
import org.pridara.duchinese.R
import org.pridara.duchinese.models.CoreWord

fun LimitLine.applyAxisStyle(context: Context?): LimitLine =
    apply {
        lineWidth = 1f
        // 20-unit dashes with 20-unit gaps and no phase offset; the label sits above the line at
        // its left end.
        enableDashedLine(20f, 20f, 0f)
        labelPosition = LimitLine.LimitLabelPosition.LEFT_TOP
        yOffset = 2f
        xOffset = 0f
        context?.let {
            textColor = ContextCompat.getColor(it, 2131099743)
            lineColor = ContextCompat.getColor(it, 2131099742)
            typeface = Typeface.createFromAsset(it.assets, "fonts/NotoSans-Regular.ttf")
            textSize = it.resources.getInteger(R.integer.chart_x_range_count).toFloat()
        }
    }

fun LineDataSet.applyLineStyle(context: Context?, lineColorId: Int, fillColorId: Int): LineDataSet =
    apply {
        lineWidth = 2f
        // 255 makes the area under the line fully opaque.
        fillAlpha = 255
        mode = LineDataSet.Mode.HORIZONTAL_BEZIER
        setDrawCircles(false)
        setDrawValues(false)
        setDrawFilled(true)
        isHighlightEnabled = false
        context?.let {
            this.fillColor = ContextCompat.getColor(it, fillColorId)
            color = ContextCompat.getColor(it, lineColorId)
        }
    }

fun LineDataSet.applyLevelStyle(context: Context?, level: CoreWord.Level): LineDataSet =
    applyLineStyle(context, level.colorResId, level.colorResId)

fun BarDataSet.applyBarStyle(context: Context?): BarDataSet =
    apply {
        setDrawValues(false)
        isHighlightEnabled = false
        context?.let {
            // Colours and stack labels both follow getAllLevels order, so the i-th value of each
            // stacked BarEntry must belong to the i-th level.
            colors = CoreWord.Level.getAllLevels().map { level ->
                ContextCompat.getColor(it, level.colorResId)
            }
            stackLabels = CoreWord.Level.getAllLevels().map { level ->
                level.title
            }.toTypedArray()
        }
    }
