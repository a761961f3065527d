// A stand-in for MPAndroidChart's BarDataSet (not the real library): bars, stacked by their parts.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    private String[] stackLabels = new String[0];

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }

    /** The legend names of the parts of each bar, in stack order. */
    public String[] getStackLabels() { return stackLabels; }

    public void setStackLabels(String[] labels) { stackLabels = labels; }
}
