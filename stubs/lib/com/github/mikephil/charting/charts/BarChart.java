// A stand-in for MPAndroidChart's BarChart (not the real library): one bar per entry, its parts
// stacked from zero in the set's colours.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends Chart<BarData> {
    /** Of the room between two x values. */
    private static final float BAR_WIDTH = 0.85f;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Half a unit always pads each end; the library's BarChart pads by half the bar width only
     * with fit-bars on.
     */
    @Override
    protected float xSpace() { return 0.5f; }

    @Override
    protected boolean startsAtZero() { return true; }

    @Override
    protected void drawData(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : mData.getDataSets()) {
            YAxis axis = getAxis(set.getAxisDependency());
            for (BarEntry entry : set.getValues()) {
                float left = px(entry.getX() - BAR_WIDTH / 2f);
                float right = px(entry.getX() + BAR_WIDTH / 2f);
                float[] parts = entry.getYVals();
                // Parts pile from zero in order, negatives too; the library stacks negative parts
                // down apart from positive ones.
                float bottom = 0f;
                for (int i = 0; i < parts.length; i++) {
                    float top = bottom + parts[i];
                    paint.setColor(set.getColor(i));
                    canvas.drawRect(left, Math.min(py(axis, top), py(axis, bottom)), right, Math.max(py(axis, top), py(axis, bottom)), paint);
                    bottom = top;
                }
            }
        }
    }

    @Override
    protected void drawValues(Canvas canvas) {
        for (BarDataSet set : mData.getDataSets()) {
            if (!set.isDrawValuesEnabled()) continue;
            YAxis axis = getAxis(set.getAxisDependency());
            for (BarEntry entry : set.getValues()) {
                drawValue(canvas, set, entry.getY(), px(entry.getX()), py(axis, entry.getY()) - dp(3f));
            }
        }
    }

    /** The top of the tapped part of the stack. */
    @Override
    protected float markerY(Entry entry, int stackIndex) {
        float[] parts = ((BarEntry) entry).getYVals();
        float top = 0f;
        for (int i = 0; i <= stackIndex && i < parts.length; i++) top += parts[i];
        return stackIndex < 0 ? entry.getY() : top;
    }
}
