/*
 * Picks a y baseline for a data set. It returns zero when the set spans both signs; otherwise it
 * returns one of the chart's y bounds, replacing that bound with zero when the line data crosses
 * zero.
 */
package app.chart.format;

import chartdata.LineData;

import chartview.Chart2;

import chartdataset.DataSet;

public class AxisMinimumCalculator implements AxisMinimumFunction {
    @Override
    public float calcMinimum(DataSet dataSet, Chart2 chart) {
        float yChartMax = chart.getYChartMax();
        float yChartMin = chart.getYChartMin();
        LineData lineData = chart.getLineData();
        // A data set spanning both signs is anchored at zero
        if (dataSet.getMaxValue() > 0.0f && dataSet.getMinValue() < 0.0f) {
            return 0.0f;
        } else {
            if (lineData.getMaxValue() > 0.0f) {
                yChartMax = 0.0f;
            }
            if (lineData.getMinValue() < 0.0f) {
                yChartMin = 0.0f;
            }
            // If the line data has data set values 2 to 5 but a line minimum of -1, the result is
            // 0. If everything is negative with yChartMax -1, the result is -1.
            if (dataSet.getMinValue() >= 0.0f) {
                return yChartMin;
            } else {
                return yChartMax;
            }
        }
    }
}
