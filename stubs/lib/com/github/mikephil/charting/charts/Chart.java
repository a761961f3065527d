// A stand-in for MPAndroidChart's Chart (not the real library): a View that draws the data it is
// given on a Canvas, with its axes, grid, limit lines, border, legend and a marker for the tapped
// value. Ranges and offsets are worked out again on every draw.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import java.util.List;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    protected T mData;
    private final Legend legend = new Legend();
    /**
     * Used here only for its text style in the no-data message; nothing draws its text, while the
     * library draws the description label at the chart's lower right whenever it is enabled.
     */
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(AxisDependency.RIGHT);
    private MarkerView marker;
    private Highlight highlight;
    private boolean drawMarkers = true;
    private boolean touchEnabled = true;
    private boolean scaleEnabled = true;
    private boolean drawBorders;
    private int borderColor = Color.BLACK;
    /**
     * Gray until set, whereas the library's no-data text starts out orange.
     */
    private int noDataTextColor = Color.GRAY;
    private float extraBottomOffset;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF content = new RectF();

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // region setup
    public void setData(T data) {
        mData = data;
        highlight = null;
        invalidate();
    }

    public void clear() {
        setData(null);
    }

    /** Ranges follow the data on every draw, so a redraw is all a change needs. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public Legend getLegend() { return legend; }

    public Description getDescription() { return description; }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public YAxis getAxis(AxisDependency dependency) {
        return dependency == AxisDependency.LEFT ? axisLeft : axisRight;
    }

    public MarkerView getMarker() { return marker; }

    public void setMarker(MarkerView marker) { this.marker = marker; }

    public void setDrawMarkers(boolean enabled) { drawMarkers = enabled; }

    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }

    /** The stand-in never zooms; the setting is only kept. */
    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }

    public void setDrawBorders(boolean enabled) { drawBorders = enabled; }

    public void setBorderColor(int color) { borderColor = color; }

    /** In dp. */
    public void setExtraBottomOffset(float offset) { extraBottomOffset = offset; }

    public void setNoDataTextColor(int color) { noDataTextColor = color; }
    // endregion

    // region subclasses
    /** Room left beside the first and last x values, in x units. */
    protected float xSpace() { return 0f; }

    /** Whether the value axes always show zero. */
    protected boolean startsAtZero() { return false; }

    protected abstract void drawData(Canvas canvas);

    protected abstract void drawValues(Canvas canvas);

    /** The y value the marker points at. */
    protected float markerY(Entry entry, int stackIndex) { return entry.getY(); }
    // endregion

    // region geometry
    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected float px(float x) {
        return content.left + (x - xAxis.mAxisMinimum) / (xAxis.mAxisMaximum - xAxis.mAxisMinimum) * content.width();
    }

    protected float py(YAxis axis, float y) {
        return content.bottom - (y - axis.mAxisMinimum) / (axis.mAxisMaximum - axis.mAxisMinimum) * content.height();
    }

    private float valueAt(YAxis axis, float py) {
        return axis.mAxisMinimum + (content.bottom - py) / content.height() * (axis.mAxisMaximum - axis.mAxisMinimum);
    }

    private void calculateRanges() {
        float space = xSpace();
        xAxis.calculate(mData.getXMin() - space, mData.getXMax() + space, 0f, 0f);
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            float min = mData.getYMin(axis.getAxisDependency());
            float max = mData.getYMax(axis.getAxisDependency());
            boolean zero = startsAtZero() && min >= 0f;
            axis.calculate(zero ? 0f : min, max, zero ? 0f : 0.1f, 0.1f);
        }
    }

    private boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private void textStyle(ComponentBase component, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setColor(color);
        paint.setTextSize(dp(component.getTextSize()));
        paint.setTypeface(component.getTypeface());
    }

    private float widestLabel(YAxis axis) {
        textStyle(axis, axis.getTextColor());
        ValueFormatter formatter = axis.getValueFormatter();
        float widest = 0f;
        for (float value : axis.getLabelValues()) {
            widest = Math.max(widest, paint.measureText(formatter.getAxisLabel(value, axis)));
        }
        return widest;
    }

    private void calculateOffsets() {
        float pad = dp(5f);
        float left = pad + (showsLabels(axisLeft) ? widestLabel(axisLeft) + dp(axisLeft.getXOffset()) : 0f);
        float right = pad + (showsLabels(axisRight) ? widestLabel(axisRight) + dp(axisRight.getXOffset()) : 0f);
        textStyle(xAxis, xAxis.getTextColor());
        float xLabels = showsLabels(xAxis) ? paint.getFontSpacing() + dp(xAxis.getYOffset()) : 0f;
        boolean bottomLabels = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        textStyle(legend, legend.getTextColor());
        float legendHeight = legend.isEnabled() ? paint.getFontSpacing() + pad : 0f;
        content.set(left, pad + (bottomLabels ? 0f : xLabels), getWidth() - right,
                getHeight() - pad - dp(extraBottomOffset) - (bottomLabels ? xLabels : 0f) - legendHeight);
    }
    // endregion

    // region drawing
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getEntryCount() == 0) {
            textStyle(description, noDataTextColor);
            paint.setTextSize(dp(12f));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        calculateRanges();
        calculateOffsets();
        drawGrid(canvas);
        int saved = canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restoreToCount(saved);
        drawLimitLines(canvas, axisLeft);
        drawLimitLines(canvas, axisRight);
        drawValues(canvas);
        drawAxes(canvas);
        drawLegend(canvas);
        drawMarker(canvas);
    }

    private void lineStyle(int color, float widthDp) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setColor(color);
        paint.setStrokeWidth(dp(widthDp));
    }

    private void drawGrid(Canvas canvas) {
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            lineStyle(xAxis.getGridColor(), 1f);
            for (float value : xAxis.getLabelValues()) {
                canvas.drawLine(px(value), content.top, px(value), content.bottom, paint);
            }
        }
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) continue;
            lineStyle(axis.getGridColor(), 1f);
            for (float value : axis.getLabelValues()) {
                canvas.drawLine(content.left, py(axis, value), content.right, py(axis, value), paint);
            }
        }
    }

    private void drawLimitLines(Canvas canvas, YAxis axis) {
        for (LimitLine line : axis.getLimitLines()) {
            float y = py(axis, line.getLimit());
            if (y < content.top || y > content.bottom) continue;
            lineStyle(line.getLineColor(), line.getLineWidth());
            paint.setPathEffect(line.getDashPathEffect());
            canvas.drawLine(content.left, y, content.right, y, paint);
            if (line.getLabel() == null || line.getLabel().isEmpty()) continue;
            textStyle(line, line.getTextColor());
            LimitLine.LimitLabelPosition position = line.getLabelPosition();
            boolean left = position == LimitLine.LimitLabelPosition.LEFT_TOP || position == LimitLine.LimitLabelPosition.LEFT_BOTTOM;
            boolean top = position == LimitLine.LimitLabelPosition.LEFT_TOP || position == LimitLine.LimitLabelPosition.RIGHT_TOP;
            paint.setTextAlign(left ? Paint.Align.LEFT : Paint.Align.RIGHT);
            float x = left ? content.left + dp(line.getXOffset()) : content.right - dp(line.getXOffset());
            float baseline = top ? y - dp(line.getYOffset()) - paint.descent() : y + dp(line.getYOffset()) - paint.ascent();
            canvas.drawText(line.getLabel(), x, baseline, paint);
        }
    }

    private void drawAxes(Canvas canvas) {
        if (drawBorders) {
            lineStyle(borderColor, 1f);
            canvas.drawRect(content, paint);
        }
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float xLine = bottom ? content.bottom : content.top;
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            lineStyle(xAxis.getAxisLineColor(), 1f);
            canvas.drawLine(content.left, xLine, content.right, xLine, paint);
        }
        if (showsLabels(xAxis)) {
            textStyle(xAxis, xAxis.getTextColor());
            paint.setTextAlign(Paint.Align.CENTER);
            ValueFormatter formatter = xAxis.getValueFormatter();
            List<Float> values = xAxis.getLabelValues();
            float baseline = bottom ? xLine + dp(xAxis.getYOffset()) - paint.ascent() : xLine - dp(xAxis.getYOffset()) - paint.descent();
            for (int i = 0; i < values.size(); i++) {
                String label = formatter.getAxisLabel(values.get(i), xAxis);
                if (label == null || label.isEmpty()) continue;
                float x = px(values.get(i));
                if (xAxis.isAvoidFirstLastClippingEnabled() && (i == 0 || i == values.size() - 1)) {
                    float half = paint.measureText(label) / 2f;
                    x = Math.min(Math.max(x, content.left + half), content.right - half);
                }
                canvas.drawText(label, x, baseline, paint);
            }
        }
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled()) continue;
            boolean left = axis == axisLeft;
            float edge = left ? content.left : content.right;
            if (axis.isDrawAxisLineEnabled()) {
                lineStyle(axis.getAxisLineColor(), 1f);
                canvas.drawLine(edge, content.top, edge, content.bottom, paint);
            }
            if (!axis.isDrawLabelsEnabled()) continue;
            textStyle(axis, axis.getTextColor());
            paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            ValueFormatter formatter = axis.getValueFormatter();
            float x = left ? edge - dp(axis.getXOffset()) : edge + dp(axis.getXOffset());
            for (float value : axis.getLabelValues()) {
                float baseline = py(axis, value) - (paint.ascent() + paint.descent()) / 2f;
                canvas.drawText(formatter.getAxisLabel(value, axis), x, baseline, paint);
            }
        }
    }

    /** One key per data set, or per stack part of a bar set with stack labels. */
    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled()) return;
        textStyle(legend, legend.getTextColor());
        paint.setTextAlign(Paint.Align.LEFT);
        float form = dp(8f);
        float centre = getHeight() - dp(5f) - paint.getFontSpacing() / 2f;
        float x = content.left;
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            String[] stack = set instanceof BarDataSet ? ((BarDataSet) set).getStackLabels() : new String[0];
            int keys = stack.length > 0 ? stack.length : 1;
            for (int i = 0; i < keys; i++) {
                String label = stack.length > 0 ? stack[i] : set.getLabel();
                paint.setColor(set.getColor(i));
                if (legend.getForm() == Legend.LegendForm.LINE) {
                    canvas.drawRect(x, centre - dp(1.5f), x + form, centre + dp(1.5f), paint);
                } else {
                    canvas.drawRect(x, centre - form / 2f, x + form, centre + form / 2f, paint);
                }
                x += form + dp(4f);
                paint.setColor(legend.getTextColor());
                if (label != null) {
                    canvas.drawText(label, x, centre - (paint.ascent() + paint.descent()) / 2f, paint);
                    x += paint.measureText(label);
                }
                x += dp(10f);
            }
        }
    }

    /** Draws the set's formatted value of an entry centred above the point. */
    protected void drawValue(Canvas canvas, DataSet<? extends Entry> set, float value, float x, float y) {
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setColor(set.getValueTextColor());
        paint.setTextSize(dp(set.getValueTextSize()));
        paint.setTypeface(set.getValueTypeface());
        paint.setTextAlign(Paint.Align.CENTER);
        // A set with no formatter of its own shows one decimal here; the library's default
        // formatter takes its digit count from the size of the data's y values.
        ValueFormatter formatter = set.getValueFormatter() != null ? set.getValueFormatter() : new DefaultValueFormatter(1);
        canvas.drawText(formatter.getFormattedValue(value), x, y - paint.descent(), paint);
    }

    private void drawMarker(Canvas canvas) {
        if (!drawMarkers || marker == null || highlight == null) return;
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        if (highlight.getDataSetIndex() >= sets.size()) return;
        DataSet<? extends Entry> set = sets.get(highlight.getDataSetIndex());
        for (Entry entry : set.getValues()) {
            if (entry.getX() != highlight.getX()) continue;
            marker.refreshContent(entry, highlight);
            marker.draw(canvas, px(entry.getX()), py(getAxis(set.getAxisDependency()), markerY(entry, highlight.getStackIndex())));
            return;
        }
    }
    // endregion

    // region touch
    /** A tap highlights the nearest entry of a set that allows it; a second tap on it clears it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || mData == null || content.isEmpty()) return false;
        // Only a finger lifting counts, and the down position plays no part; the library's drags,
        // pinches and double taps, which pan and zoom it, have no effect here.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Highlight tapped = highlightAt(event.getX(), event.getY());
            boolean same = tapped != null && highlight != null && tapped.getX() == highlight.getX()
                    && tapped.getDataSetIndex() == highlight.getDataSetIndex() && tapped.getStackIndex() == highlight.getStackIndex();
            highlight = same ? null : tapped;
            invalidate();
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private Highlight highlightAt(float x, float y) {
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            DataSet<? extends Entry> set = sets.get(i);
            if (!set.isHighlightEnabled()) continue;
            for (Entry entry : set.getValues()) {
                float distance = Math.abs(px(entry.getX()) - x);
                if (distance >= bestDistance) continue;
                bestDistance = distance;
                best = new Highlight(entry.getX(), i, stackIndexAt(entry, valueAt(getAxis(set.getAxisDependency()), y)));
            }
        }
        return best;
    }

    private static int stackIndexAt(Entry entry, float value) {
        if (!(entry instanceof BarEntry)) return -1;
        float[] parts = ((BarEntry) entry).getYVals();
        float top = 0f;
        for (int i = 0; i < parts.length; i++) {
            top += parts[i];
            if (value <= top) return i;
        }
        return parts.length - 1;
    }
    // endregion
}
