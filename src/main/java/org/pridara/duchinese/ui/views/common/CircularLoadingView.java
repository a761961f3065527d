/*
 * Draws a ring of styled diameter centred in the view: a full track circle, then a progress arc
 * sweeping clockwise from the 3 o'clock position, with a label at the centre. The label starts as
 * a string resource at the idle text size. The first setProgress call switches to the larger
 * percent size and shows the whole percentage, and reset returns to the idle label, size and zero
 * progress. textBaseline must be recomputed whenever the text size changes, because onDraw uses it
 * to centre the label vertically.
 */
package org.pridara.duchinese.ui.views.common;

import org.pridara.duchinese.R;

import app.resources.ResourceIdTables;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class CircularLoadingView extends View {

    private final float strokeWidth;
    private final float diameter;

    private final float idleTextSize;
    private final float percentTextSize;
    private final String defaultLabel;

    /**
     * Sum of the font ascent (negative) and descent; onDraw uses it to centre the text vertically.
     */
    private float textBaseline;
    /**
     * Fraction of the circle to fill; 0.5 sweeps 180 degrees.
     */
    private float progress;
    /**
     * Guards the switch to percent mode so that it happens only on the first setProgress after a
     * reset.
     */
    private boolean showingPercent = false;

    private Rect textBounds = new Rect();
    private RectF arcBounds = new RectF();

    private final Paint progressPaint;
    private final Paint trackPaint;
    private final Paint textPaint;
    private String label;

    public CircularLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progress = 0;
        setWillNotDraw(false);
        TypedArray themedTypedArray = context.getTheme()
                .obtainStyledAttributes(attrs, ResourceIdTables.CircularLoadingView, 0, 0);
        int progressColor, trackColor;
        try {
            // Colours and dimensions are read by index from the styled table; missing values
            // default to 0.
            progressColor = themedTypedArray.getColor(2, 0);
            trackColor = themedTypedArray.getColor(3, 0);
            strokeWidth = themedTypedArray.getDimension(1, 0);
            diameter = themedTypedArray.getDimension(0, 0);
            percentTextSize = themedTypedArray.getDimension(5, 0);
            idleTextSize = themedTypedArray.getDimension(4, 0);
        } finally {
            themedTypedArray.recycle();
        }

        progressPaint = createStrokePaint(progressColor, strokeWidth);
        trackPaint = createStrokePaint(trackColor, strokeWidth);
        // The label uses the progress colour.
        textPaint = createTextPaint(progressColor, idleTextSize);
        textBaseline = computeTextBaseline(textPaint);
        defaultLabel = getResources().getString(R.string.rep_it);
        label = defaultLabel;
    }

    private Paint createStrokePaint(int color, float strokeWidth) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    private Paint createTextPaint(int color, float textSize) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;

    }

    private float computeTextBaseline(Paint paint) {
        // With ascent -30 and descent 8 this gives -22, which onDraw turns into a baseline 11 px
        // below the centre, roughly centring the glyphs.
        return paint.getFontMetrics().ascent + textPaint.getFontMetrics().descent;
    }

    public void reset() {
        textPaint.setTextSize(idleTextSize);
        textBaseline = computeTextBaseline(textPaint);
        progress = 0;
        label = defaultLabel;
        showingPercent = false;
        invalidate();
    }

    /**
     * Does not redraw by itself; setProgress invalidates right after calling it.
     */
    public void showPercent() {
        textPaint.setTextSize(percentTextSize);
        textBaseline = computeTextBaseline(textPaint);
        showingPercent = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets the circle by half the stroke so the stroke stays inside the diameter; width 200,
        // diameter 100 and stroke 10 give left 55 and right 145.
        arcBounds.set(((float)getWidth() - diameter) * 0.5f + strokeWidth * 0.5f,
                      ((float)getHeight() - diameter) * 0.5f + strokeWidth * 0.5f,
                      ((float)getWidth() + diameter) * 0.5f - strokeWidth * 0.5f,
                      ((float)getHeight() + diameter) * 0.5f - strokeWidth * 0.5f);

        canvas.drawArc(arcBounds, 0, 360, false, trackPaint);
        canvas.drawArc(arcBounds, 0, progress * 360, false, progressPaint);
        progressPaint.getTextBounds(label, 0, label.length(), textBounds);
        canvas.drawText(label,
                        (float)getWidth() * 0.5f,
                        ((float)getHeight() - textBaseline) * 0.5f,
                        textPaint);
    }

    public void setProgress(float progress) {
        if (!showingPercent) {
            showPercent();
        }

        // Truncates toward zero, so 0.456 shows "45".
        label = Integer.toString((int)(100 * progress));
        this.progress = progress;
        invalidate();
    }
}
