// A stand-in for MPAndroidChart's DataSet (not the real library): the entries of one line or bar
// series and how they are drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.formatter.ValueFormatter;
import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> values;
    private final String label;
    private List<Integer> colors = new ArrayList<>(List.of(Color.rgb(140, 234, 255)));
    private boolean drawValues = true;
    private boolean highlightEnabled = true;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 9f;
    private Typeface valueTypeface;
    private ValueFormatter valueFormatter;
    private AxisDependency axisDependency = AxisDependency.LEFT;

    public DataSet(List<T> values, String label) {
        this.values = values == null ? new ArrayList<>() : values;
        this.label = label;
    }

    public List<T> getValues() { return values; }

    public String getLabel() { return label; }

    public int getEntryCount() { return values.size(); }

    public T getEntryForIndex(int index) { return values.get(index); }

    /**
     * Scanned on every call in this stub, whereas MPAndroidChart keeps a bound worked out when the
     * entries change.
     */
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T entry : values) min = Math.min(min, entry.getY());
        return min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T entry : values) max = Math.max(max, entry.getY());
        return max;
    }

    public List<Integer> getColors() { return colors; }

    public void setColors(List<Integer> colors) { this.colors = new ArrayList<>(colors); }

    public int getColor() { return colors.get(0); }

    /** The colour of the index-th part, going round the colours. */
    public int getColor(int index) { return colors.get(index % colors.size()); }

    public void setColor(int color) { colors = new ArrayList<>(List.of(color)); }

    public boolean isDrawValuesEnabled() { return drawValues; }

    public void setDrawValues(boolean enabled) { drawValues = enabled; }

    public boolean isHighlightEnabled() { return highlightEnabled; }

    public void setHighlightEnabled(boolean enabled) { highlightEnabled = enabled; }

    public int getValueTextColor() { return valueTextColor; }

    public void setValueTextColor(int color) { valueTextColor = color; }

    /** In dp. */
    public float getValueTextSize() { return valueTextSize; }

    /**
     * Kept in dp in this stub, while MPAndroidChart converts the size to pixels when it is set.
     */
    public void setValueTextSize(float size) { valueTextSize = size; }

    public Typeface getValueTypeface() { return valueTypeface; }

    public void setValueTypeface(Typeface typeface) { valueTypeface = typeface; }

    public ValueFormatter getValueFormatter() { return valueFormatter; }

    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }

    public AxisDependency getAxisDependency() { return axisDependency; }

    public void setAxisDependency(AxisDependency dependency) { axisDependency = dependency; }
}
