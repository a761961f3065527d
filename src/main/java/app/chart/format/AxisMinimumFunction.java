/*
 * Strategy that computes a float y value from a data set and its chart.
 */
package app.chart.format;

import chartview.Chart2;

import chartdataset.DataSet;

public interface AxisMinimumFunction {
    float calcMinimum(DataSet dataSet, Chart2 chart);
}
