/*
 * Draws a ring made of a full track circle and a progress arc over it, with bold text centred
 * inside. It starts with a resource string at the default text size. The first setProgress
 * switches to the tap text size and shows a whole percentage. reset restores that starting look.
 * Styled attribute indexes give the circle size (0), stroke width (1), progress colour (2), track
 * colour (3), default text size (4) and tap text size (5).
 */
package org.pridara.duchinese.views.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import org.pridara.duchinese.R;
import org.pridara.duchinese.Styleables;

public class CircularLoadingView extends View {
    private final Paint progressPaint;
    private final Paint trackPaint;
    private final Paint textPaint;

    private final float circleSize;
    private final float strokeWidth;

    private final float tapTextSize;
    private final float defaultTextSize;
    /**
     * The sum of the font's ascent and descent. It is used to centre the text's baseline
     * vertically.
     */
    private float textOffset;
    private final String defaultText;
    private String displayText;

    /**
     * False until the first setProgress after construction or reset; it makes the switch to
     * tapTextSize happen once.
     */
    private boolean textMode = false;
    private float progress = 0;
    private Rect textBounds = new Rect();
    private RectF arcBounds = new RectF();

    public CircularLoadingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);

        int progressColor, trackColor;

        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, Styleables.CircularLoadingView, 0, 0);
        try {
            progressColor = a.getColor(2, 0);
            trackColor = a.getColor(3, 0);
            strokeWidth = a.getDimension(1, 0);
            circleSize = a.getDimension(0, 0);
            tapTextSize = a.getDimension(5, 0);
            defaultTextSize = a.getDimension(4, 0);
        } finally {
            a.recycle();
        }

        progressPaint = createRingPaint(progressColor, strokeWidth);
        trackPaint = createRingPaint(trackColor, strokeWidth);

        // The text shares the progress colour.
        textPaint = createTextPaint(progressColor, defaultTextSize);
        textOffset = textHeight(textPaint);

        defaultText = getResources().getString(R.string.circular_loading_view_tap);
        displayText = defaultText;
    }

    private Paint createRingPaint(int color, float strokeSize) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeSize);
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

    /**
     * Ascent is negative, so the result is usually negative. For example, ascent -30 and descent 8
     * give -22.
     */
    private float textHeight (Paint paint) {
        return paint.getFontMetrics().ascent + textPaint.getFontMetrics().descent;
    }

    public void reset() {
        textPaint.setTextSize(defaultTextSize);
        textOffset = textHeight(textPaint);
        progress = 0;
        displayText = defaultText;
        textMode = false;
        invalidate();
    }

    /**
     * Does not invalidate; setProgress invalidates right after calling it.
     */
    public void showText() {
        textPaint.setTextSize(tapTextSize);
        textOffset = textHeight(textPaint);
        textMode = true;
    }

    @Override protected void onDraw(Canvas canvas) {
        // The circle has diameter circleSize and is centred, pulled in by half the stroke so the
        // stroke stays inside that diameter. Example: width 200, circleSize 100 and stroke 10 give
        // left 55 and right 145.
        arcBounds.set(
                (getWidth() - circleSize) * 0.5f + strokeWidth * 0.5f,
                (getHeight() - circleSize) * 0.5f + strokeWidth * 0.5f,
                (getWidth() + circleSize) * 0.5f - strokeWidth * 0.5f,
                (getHeight() + circleSize) * 0.5f - strokeWidth * 0.5f);
        canvas.drawArc(arcBounds, 0, 360, false, trackPaint);
        // The sweep is progress times 360 degrees from angle 0, so 0.25 draws a quarter ring.
        canvas.drawArc(arcBounds, 0, progress * 360, false, progressPaint);

        progressPaint.getTextBounds(displayText, 0, displayText.length(), textBounds);
        // With a text offset of -22 on a 200px-high view, the baseline is at y = 111, which puts
        // the glyphs around the centre.
        canvas.drawText(displayText, getWidth() * 0.5f, (getHeight() - textOffset) * 0.5f, textPaint);
    }

    public void setProgress(float progress) {
        if (!textMode) {
            showText();
        }
        // The cast truncates, so 0.257 shows "25".
        displayText = Integer.toString((int)(progress * 100));
        this.progress = progress;
        invalidate();
    }
}
