/*
 * A horizontal pill-shaped bar drawn in three layers: a background fill, a progress fill clipped
 * to the current fraction, and a border stroke on top. The first setProgress sets the value
 * directly; later calls animate from the current value to the new one with a Rebound spring.
 * Styled attribute indexes give the background colour (0), border colour (1), border width (2),
 * progress colour (3) and inset (4).
 */
package org.pridara.duchinese.views.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;

import org.pridara.duchinese.Styleables;

public class ProgressBar extends View {
    private Paint borderPaint;
    private Paint progressPaint;
    private Paint backgroundPaint;

    private float borderWidth;

    private RectF progressRect = new RectF();
    private RectF backgroundRect = new RectF();

    private float inset;
    /**
     * A value of -1 means no progress has been set yet, and it chooses the no-animation path in
     * setProgress.
     */
    private float progress = -1;

    /**
     * The one spring currently driving the animation; it is replaced on each animated call.
     */
    private Spring spring;

    public ProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        int foregroundColor = 0, progressColor = 0, backgroundColor = 0;

        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, Styleables.ProgressBar, 0, 0);
        try {
            foregroundColor = a.getColor(1, 0);
            borderWidth = a.getDimension(2, 0);
            progressColor = a.getColor(3, 0);
            backgroundColor = a.getColor(0, 0);
            inset = a.getDimension(4, 0);
        } finally {
            a.recycle();
        }

        borderPaint = createPaint(borderWidth, foregroundColor, false);
        progressPaint = createPaint(0, progressColor, true);
        backgroundPaint = createPaint(0, backgroundColor, true);
    }

    private Paint createPaint(float strokeWidth, int color, boolean fillStyle) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(fillStyle ? Paint.Style.FILL : Paint.Style.STROKE);
        return paint;
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The progress fill sits the configured inset inside the middle of the border stroke.
        float inset = this.inset + this.borderWidth / 2;
        float radius = getHeight() / 2;

        // Pulled in by half the stroke width so the border's stroke lies within the view.
        backgroundRect.set(
                this.borderWidth / 2,
                this.borderWidth / 2,
                getWidth() - this.borderWidth / 2,
                getHeight() - this.borderWidth / 2);
        progressRect.set(
                inset,
                inset,
                getWidth() - inset,
                getHeight() - inset);

        canvas.drawRoundRect(backgroundRect, radius - this.borderWidth / 2, radius - this.borderWidth / 2, backgroundPaint);
        // Save and restore keep the clip to the progress fill only.
        canvas.save();
        if (progress < 1.0f) {
            // Example: width 200, height 20, inner inset 4 and progress 0.5 give a radius of 10
            // and a clip right edge of 4 + 192 × 0.5 - 5 = 95. At 1.0 there is no clip, so the
            // full rounded fill shows.
            canvas.clipRect(inset, 0f, inset + ((getWidth() - inset * 2) * progress) - radius / 2, getHeight());
        }
        canvas.drawRoundRect(progressRect, radius - inset, radius - inset, progressPaint);
        canvas.restore();

        // Drawn last so the border sits over both fills.
        canvas.drawRoundRect(backgroundRect, radius - this.borderWidth / 2, radius - this.borderWidth / 2, borderPaint);
    }

    public void setProgress(float targetProgress) {
        // The first call after construction jumps straight to the value, capped at 1.
        if (progress < 0) {
            progress = Math.min(1.0f, targetProgress);
            invalidate();
        } else {
            if (spring != null) {
                // Only one spring may update progress at a time.
                spring.destroy();
            }
            spring = SpringSystem.create().createSpring();

            // From is the current value, which may be partway through an earlier animation.
            final float from = progress, to = Math.min(1.0f, targetProgress);
            spring.addListener(new SimpleSpringListener() {
                @Override
                public void onSpringUpdate(Spring spring) {
                    // A new spring moves from 0 towards the end value of 1. Going from 0.2 to 0.8,
                    // a ratio of 0.5 gives 0.5.
                    float ratio = (float) spring.getCurrentValue();

                    if (progress <= 1.0f) {
                        progress = from + ratio * (to - from);
                    }
                    invalidate();
                }

                @Override public void onSpringAtRest(Spring spring) {
                    // Sets the exact target once the spring settles.
                    progress = to;
                }
            });

            spring.setEndValue(1);
        }
    }
}
