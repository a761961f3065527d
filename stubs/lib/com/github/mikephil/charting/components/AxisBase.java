// A stand-in for MPAndroidChart's AxisBase (not the real library): an axis's range, labels, grid
// and limit lines. The chart sets the range from its data before each draw.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private boolean centerAxisLabels;
    private int gridColor = Color.GRAY;
    private int axisLineColor = Color.GRAY;
    private int labelCount = 6;
    private boolean forceLabels;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private final List<LimitLine> limitLines = new ArrayList<>();
    private ValueFormatter valueFormatter;
    private Float customMaximum;
    private Float customMinimum;

    /** The range shown, worked out by calculate. */
    public float mAxisMinimum;
    public float mAxisMaximum;

    public boolean isDrawGridLinesEnabled() { return drawGridLines; }

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }

    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }

    public boolean isDrawLabelsEnabled() { return drawLabels; }

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }

    public void setCenterAxisLabels(boolean enabled) { centerAxisLabels = enabled; }

    public int getGridColor() { return gridColor; }

    public void setGridColor(int color) { gridColor = color; }

    public int getAxisLineColor() { return axisLineColor; }

    public void setAxisLineColor(int color) { axisLineColor = color; }

    public void setLabelCount(int count) { setLabelCount(count, false); }

    /** With force, exactly count labels spread evenly from the minimum to the maximum. */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(count, 1);
        forceLabels = force;
    }

    /** The smallest step between two labels; setting it turns the limit on. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
        granularityEnabled = true;
    }

    public void addLimitLine(LimitLine line) { limitLines.add(line); }

    public void removeAllLimitLines() { limitLines.clear(); }

    public List<LimitLine> getLimitLines() { return limitLines; }

    /** Without one set, labels get as many decimals as the step between them needs. */
    public ValueFormatter getValueFormatter() {
        if (valueFormatter != null) return valueFormatter;
        float step = labelStep();
        int digits = step <= 0 || step >= 1 ? 0 : (int) Math.ceil(-Math.log10(step));
        return new DefaultValueFormatter(digits);
    }

    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }

    public void setAxisMaximum(float max) { customMaximum = max; }

    public void setAxisMinimum(float min) { customMinimum = min; }

    /**
     * Sets the shown range from the data's, where no custom bound is set, leaving free the given
     * shares of the span below and above.
     */
    public void calculate(float dataMin, float dataMax, float spaceBottom, float spaceTop) {
        float min = customMinimum != null ? customMinimum : dataMin;
        float max = customMaximum != null ? customMaximum : dataMax;
        if (max <= min) {
            if (customMaximum == null) max = min + 1f; else min = max - 1f;
        }
        float span = max - min;
        mAxisMinimum = customMinimum != null ? min : min - span * spaceBottom;
        mAxisMaximum = customMaximum != null ? max : max + span * spaceTop;
    }

    private float labelStep() {
        float range = mAxisMaximum - mAxisMinimum;
        if (forceLabels) return labelCount > 1 ? range / (labelCount - 1) : range;
        double raw = range / labelCount;
        if (granularityEnabled && raw < granularity) raw = granularity;
        if (raw <= 0) return 0f;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double unit = raw / magnitude;
        double nice = unit > 5 ? 10 : unit > 2 ? 5 : unit > 1 ? 2 : 1;
        return (float) (nice * magnitude);
    }

    /** The values that get a label and a grid line. */
    public List<Float> getLabelValues() {
        List<Float> values = new ArrayList<>();
        float step = labelStep();
        if (step <= 0) return values;
        float first = forceLabels ? mAxisMinimum : (float) Math.ceil(mAxisMinimum / step) * step;
        int count = forceLabels ? labelCount : (int) Math.floor((mAxisMaximum - first) / step + 1e-4) + 1;
        for (int i = 0; i < count; i++) {
            float value = forceLabels && i == count - 1 && count > 1 ? mAxisMaximum : first + i * step;
            values.add(centerAxisLabels ? value + step / 2f : value);
        }
        return values;
    }
}
