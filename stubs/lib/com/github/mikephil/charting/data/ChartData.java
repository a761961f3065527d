// A stand-in for MPAndroidChart's ChartData (not the real library): the data sets a chart draws.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.formatter.ValueFormatter;
import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    private final List<T> dataSets;

    public ChartData(List<T> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
    }

    public List<T> getDataSets() { return dataSets; }

    public int getEntryCount() {
        int count = 0;
        for (T set : dataSets) count += set.getEntryCount();
        return count;
    }

    /**
     * Worked out afresh on each call in this stub, so added entries count at once; MPAndroidChart
     * keeps cached bounds that notifyDataChanged recomputes.
     */
    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (T set : dataSets) for (Entry entry : set.getValues()) min = Math.min(min, entry.getX());
        return min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (T set : dataSets) for (Entry entry : set.getValues()) max = Math.max(max, entry.getX());
        return max;
    }

    public float getYMax() {
        return Math.max(getYMax(AxisDependency.LEFT), getYMax(AxisDependency.RIGHT));
    }

    /** Over the sets drawn against the axis; an axis without sets follows all of them. */
    public float getYMax(AxisDependency axis) {
        float max = -Float.MAX_VALUE;
        for (T set : setsOf(axis)) if (set.getEntryCount() > 0) max = Math.max(max, set.getYMax());
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    public float getYMin(AxisDependency axis) {
        float min = Float.MAX_VALUE;
        for (T set : setsOf(axis)) if (set.getEntryCount() > 0) min = Math.min(min, set.getYMin());
        return min == Float.MAX_VALUE ? 0f : min;
    }

    private List<T> setsOf(AxisDependency axis) {
        List<T> sets = new ArrayList<>();
        for (T set : dataSets) if (set.getAxisDependency() == axis) sets.add(set);
        return sets.isEmpty() ? dataSets : sets;
    }

    public void setValueTextColor(int color) {
        for (T set : dataSets) set.setValueTextColor(color);
    }

    public void setValueTextSize(float size) {
        for (T set : dataSets) set.setValueTextSize(size);
    }

    public void setValueTypeface(Typeface typeface) {
        for (T set : dataSets) set.setValueTypeface(typeface);
    }

    public void setValueFormatter(ValueFormatter formatter) {
        for (T set : dataSets) set.setValueFormatter(formatter);
    }
}
