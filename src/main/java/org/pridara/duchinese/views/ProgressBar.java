/*
 * Draws a horizontal pill-shaped bar: a rounded background, a rounded fill inset by the padding
 * and clipped horizontally to the progress fraction, and a stroked outline on top. Colours, stroke
 * width and padding are read from styled attributes once, in the constructor. setProgress stores
 * the first value directly and animates later values with a new spring. That spring's listener
 * interpolates from the progress at call time and invalidates the view.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;

import org.pridara.duchinese.StyleableAttrs;

public class ProgressBar extends View {

    /**
     * -1 marks that no value has been set yet; getProgress returns it until the first setProgress
     * call.
     */
    private float progress = -1.0f;
    /**
     * Only the most recently created spring may change progress; listeners of older springs check
     * this field and return.
     */
    private Spring spring;
    private RectF progressRect = new RectF();
    private RectF boundsRect = new RectF();
    private Paint outlinePaint;
    private Paint progressPaint;
    private Paint backgroundPaint;
    private float strokeWidth;
    private float padding;

    public ProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final Resources.Theme theme = context.getTheme();
        // Attribute index 0 is read as the background colour, 1 as the outline colour, 2 as the
        // stroke width, 3 as the fill colour and 4 as the padding; any missing attribute defaults
        // to 0.
        final TypedArray a = theme.obtainStyledAttributes(attrs, StyleableAttrs.ProgressBar, 0, 0);

        int outlineColor;
        int progressColor;
        int backgroundColor;
        try {
            outlineColor = a.getColor(1, 0);
            strokeWidth = a.getDimension(2, 0) ;
            progressColor = a.getColor(3, 0);
            backgroundColor = a.getColor(0, 0);
            padding = a.getDimension(4, 0);
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            a.recycle();
        }

        outlinePaint = createPaint(strokeWidth, outlineColor, false);
        progressPaint = createPaint(0, progressColor, true);
        backgroundPaint = createPaint(0, backgroundColor, true);
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Integer division, so an odd height rounds the radius down; for example, a height of 21
        // gives a radius of 10.
        final float radius = getHeight() / 2;
        // Insetting by half the stroke keeps the outline, which is centred on the bounds, inside
        // the view.
        final float margin = strokeWidth / 2;
        final float progressMargin = margin + padding;

        boundsRect.set(margin, margin, getWidth() - margin, getHeight() - margin);
        progressRect.set(progressMargin, progressMargin, getWidth() - progressMargin, getHeight() - progressMargin);

        canvas.drawRoundRect(boundsRect, radius - margin, radius - margin, backgroundPaint);

        // Clip the filled bar to the current progress
        canvas.save();
        if (progress < 1.0f) {
            // For example, with width 200, height 20, stroke 2 and padding 2, the progress margin
            // is 3 and the radius is 10, so progress 0.5 clips at 3 + 97 - 5 = 95. At 1.0 no clip
            // is applied, so the whole fill shows.
            canvas.clipRect(progressMargin, 0, progressMargin + progress * (getWidth() - 2 * progressMargin) - radius / 2, getHeight());
        }
        canvas.drawRoundRect(progressRect, radius - progressMargin, radius - progressMargin, progressPaint);
        canvas.restore();

        canvas.drawRoundRect(boundsRect, radius - margin, radius - margin, outlinePaint);
    }

    public void setProgress(final float progress) {
        // The first value is capped at 1.0 and stored without animation. Later values are capped
        // at 1.0 and animated from the current progress.
        if (this.progress < 0) {
            // A negative first value stays negative, so the next call is again treated as the
            // first and applied without animation.
            this.progress = Math.min(1.0f, progress);
            invalidate();
        } else {
            final Spring spring = SpringSystem.create().createSpring();
            this.spring = spring;
            // Starts from the current progress, which may be part-way through an earlier
            // animation.
            final float startProgress = this.progress;
            final float endProgress = Math.min(1.0f, progress);
            spring.a(new SimpleSpringListener() {
                @Override
                public void c(final Spring spring) {
                    // Updates from a spring replaced by a newer setProgress call are ignored.
                    if (spring != ProgressBar.this.spring) {
                        return;
                    }
                    final float value = (float) spring.a();

                    // Once the stored value exceeds 1, later updates leave it unchanged; the end
                    // value is set in the other callback.
                    if (ProgressBar.this.progress <= 1.0f) {
                        ProgressBar.this.progress = startProgress + (endProgress - startProgress) * value;
                    }
                    invalidate();
                }

                @Override
                public void d(final Spring spring) {
                    if (spring != ProgressBar.this.spring) {
                        return;
                    }
                    // Snaps to the capped target, so the final value does not depend on the last
                    // interpolated step.
                    ProgressBar.this.progress = endProgress;
                }
            });
            spring.c(1);
        }
    }

    /**
     * Outline paints use STROKE with the given width; fill paints pass width 0 and use FILL.
     */
    private Paint createPaint(float width, int color, boolean fill) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        return paint;
    }


}
