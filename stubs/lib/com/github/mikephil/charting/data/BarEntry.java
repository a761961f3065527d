// A stand-in for MPAndroidChart's BarEntry (not the real library): a stacked bar whose height is
// the sum of its parts.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float[] yVals, Object data) {
        super(x, sum(yVals), data);
        this.yVals = yVals;
    }

    private static float sum(float[] values) {
        float sum = 0f;
        for (float value : values) sum += value;
        return sum;
    }

    public float[] getYVals() { return yVals; }
}
