/*
 * Draws a circular progress ring with a centered label. A full track circle is drawn first, then a
 * progress arc over it, then text that shows a tap prompt until progress arrives and the
 * whole-number percentage after that. Colors, stroke width, ring size and the two text sizes come
 * from styled attributes read once in the constructor. setProgress switches to the large
 * percentage text on its first call, and reset returns to the small prompt with zero progress.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import org.pridara.duchinese.R;
import org.pridara.duchinese.StyleableAttrs;

public class CircularLoadingView extends View {
    private final float strokeWidth;
    private final float largeTextSize;
    private final float smallTextSize;
    private final float arcInset;
    private final Paint progressPaint;
    private final Paint trackPaint;
    private final Paint textPaint;
    private final String tapText;

    private boolean inProgress = false;
    private float progress = 0.0f;

    private float textOffset;
    private String displayText;
    private Rect textBounds = new Rect();
    private RectF arcBounds = new RectF();

    public CircularLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWillNotDraw(false);

        Resources.Theme theme = context.getTheme();
        int progressColor, trackColor;
        // The indices are positions in the StyleableAttrs.CircularLoadingView array, and each
        // unset attribute falls back to 0.
        TypedArray arr = theme.obtainStyledAttributes(attrs, StyleableAttrs.CircularLoadingView, 0, 0);
        try {
            progressColor = arr.getColor(2, 0);
            trackColor = arr.getColor(3, 0);
            strokeWidth = arr.getDimension(1, 0);
            arcInset = arr.getDimension(0, 0);
            largeTextSize = arr.getDimension(5, 0);
            smallTextSize = arr.getDimension(4, 0);
        } finally {
            arr.recycle();
        }

        progressPaint = createStrokePaint(progressColor, strokeWidth);
        trackPaint = createStrokePaint(trackColor, strokeWidth);
        textPaint = createTextPaint(progressColor, smallTextSize);
        // textOffset must be recomputed whenever textPaint's size changes, as reset and
        // showProgress do, because onDraw uses it to center the text vertically.
        textOffset = measureTextOffset(textPaint);

        tapText = getResources().getString(R.string.circular_loading_view_tap);
        displayText = tapText;
    }

    public void reset() {
        textPaint.setTextSize(smallTextSize);
        textOffset = measureTextOffset(textPaint);
        progress = 0.0f;
        displayText = tapText;
        inProgress = false;
        invalidate();
    }

    public void showProgress() {
        textPaint.setTextSize(largeTextSize);
        textOffset = measureTextOffset(textPaint);
        inProgress = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This is a square of side arcInset centered in the view, shrunk by half the stroke width
        // so the stroke stays inside it. Example: a 200x200 view with arcInset 100 and stroke 10
        // gives bounds 55..145, and the stroke paints 50..150.
        arcBounds.set(
                strokeWidth * 0.5f + 0.5f * (getWidth() - arcInset),
                strokeWidth * 0.5f + 0.5f * (getHeight() - arcInset),
                0.5f * (getWidth() + arcInset) - strokeWidth * 0.5f,
                0.5f * (getHeight() + arcInset) - strokeWidth * 0.5f);
        canvas.drawArc(arcBounds, 0.0f, 360.0f, false, trackPaint);
        // The arc sweeps clockwise from the 3 o'clock position, so progress 0.25 gives 90 degrees.
        canvas.drawArc(arcBounds, 0.0f, progress * 360.0f, false, progressPaint);

        progressPaint.getTextBounds(displayText, 0, displayText.length(), textBounds);
        // Center alignment puts the text on the horizontal middle. Example: with ascent -30 and
        // descent 8 the offset is -22, so in a 200-high view the baseline is 111 and the glyphs
        // span 81..119, centered at 100.
        canvas.drawText(displayText, getWidth() * 0.5f,  (getHeight() - textOffset) * 0.5f, textPaint);
    }

    public void setProgress(float progress) {
        if (!inProgress) {
            showProgress();
        }
        // The cast truncates toward zero, so 0.999 shows 99, while the arc keeps the unrounded
        // value.
        this.displayText = Integer.toString((int)(progress * 100));
        this.progress = progress;
        // showProgress only changes the paint, so this invalidate is what redraws the new text
        // size.
        invalidate();
    }

    private Paint createTextPaint(int color, float size) {
        Paint p = new Paint();
        p.setColor(color);
        p.setAntiAlias(true);
        p.setTextSize(size);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextAlign(Paint.Align.CENTER);
        return p;
    }

    private Paint createStrokePaint(int color, float strokeWidth) {
        Paint p = new Paint();
        p.setColor(color);
        p.setStrokeWidth(strokeWidth);
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        return p;
    }

    private float measureTextOffset(Paint p) {
        Paint.FontMetrics metrics = p.getFontMetrics();
        return metrics.ascent + textPaint.getFontMetrics().descent;
    }
}
