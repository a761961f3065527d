// A stand-in for MPAndroidChart's LineChart (not the real library): each set as a straight or
// smoothed line, with its fill down to zero, circles and values.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends Chart<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getLineData() { return mData; }

    @Override
    protected void drawData(Canvas canvas) {
        for (LineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            YAxis axis = getAxis(set.getAxisDependency());
            Path line = new Path();
            float firstX = 0f, lastX = 0f, lastY = 0f;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry entry = set.getEntryForIndex(i);
                float x = px(entry.getX());
                float y = py(axis, entry.getY());
                if (i == 0) {
                    line.moveTo(x, y);
                    firstX = x;
                } else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                    float middle = (lastX + x) / 2f;
                    line.cubicTo(middle, lastY, middle, y, x, y);
                } else {
                    line.lineTo(x, y);
                }
                lastX = x;
                lastY = y;
            }
            if (set.isDrawFilledEnabled()) {
                float base = py(axis, Math.max(axis.mAxisMinimum, Math.min(0f, axis.mAxisMaximum)));
                Path fill = new Path(line);
                fill.lineTo(lastX, base);
                fill.lineTo(firstX, base);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setPathEffect(null);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(null);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, paint);
            if (!set.isDrawCirclesEnabled()) continue;
            paint.setStyle(Paint.Style.FILL);
            for (Entry entry : set.getValues()) {
                float x = px(entry.getX());
                float y = py(axis, entry.getY());
                paint.setColor(set.getCircleColor());
                // The hole is always drawn in this stub, at half the circle radius; MPAndroidChart
                // has its own hole radius and a switch to leave the hole out.
                canvas.drawCircle(x, y, dp(set.getCircleRadius()), paint);
                paint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(x, y, dp(set.getCircleRadius()) / 2f, paint);
            }
        }
    }

    @Override
    protected void drawValues(Canvas canvas) {
        for (LineDataSet set : mData.getDataSets()) {
            if (!set.isDrawValuesEnabled()) continue;
            YAxis axis = getAxis(set.getAxisDependency());
            float above = set.isDrawCirclesEnabled() ? dp(set.getCircleRadius()) : 0f;
            // Every entry gets its value here, unlike MPAndroidChart, which draws no values once
            // the data holds more entries than the chart's max visible count.
            for (Entry entry : set.getValues()) {
                drawValue(canvas, set, entry.getY(), px(entry.getX()), py(axis, entry.getY()) - above - dp(3f));
            }
        }
    }
}
