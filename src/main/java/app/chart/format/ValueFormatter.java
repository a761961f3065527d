/*
 * Base formatter for chart values. Each axis-, entry- and chart-type-specific method picks a
 * float, either the passed value or the entry's own, and routes it through format2. A subclass can
 * therefore override format2 alone to change every output.
 */
package app.chart.format;

import chartaxis.AxisBase;

import chartdata.BarEntry;
import chartdata.BubbleEntry;
import chartdata.CandleEntry;
import chartdata.ChartEntry2;
import chartdata.Entry;
import chartdata.RadarEntry;

public abstract class ValueFormatter {
    public String formatAxis(float f, AxisBase axisBase) {
        return format2(f);
    }

    public String formatEntry(Entry entry) {
        return format2(entry.getValue());
    }

    /**
     * The entry is ignored here; only the passed value f is formatted.
     */
    public String formatEntryValue(float f, Entry entry) {
        return format2(f);
    }

    public String formatBarEntry(BarEntry barEntry) {
        return format2(barEntry.getBarValue());
    }

    public String formatBubbleEntry(BubbleEntry bubbleEntry) {
        return format2(bubbleEntry.getBubbleValue());
    }

    /**
     * The default output is Java's plain float text, so 2.5f prints as "2.5".
     */
    public String format2(float f) {
        return String.valueOf(f);
    }

    public String formatRadarEntry(float f, RadarEntry radarEntry) {
        return format2(f);
    }

    public String formatPieEntry(ChartEntry2 pieEntry) {
        return format2(pieEntry.getValue());
    }

    public String formatCandleEntry(CandleEntry candleEntry) {
        return format2(candleEntry.getValue());
    }
}
