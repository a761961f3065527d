/*
 * Draws a horizontal pill-shaped progress bar: a filled border shape, a rounded progress fill
 * clipped at the current fraction, and an outline track stroked on top. progress starts at -1 to
 * mark that nothing has been set yet. The first setProgress applies the value at once, and later
 * calls animate from the current value with a rebound spring that runs from 0 to 1 and is mapped
 * onto the start..end range. Each new call destroys the previous spring, so only one animation
 * drives progress at a time.
 */
package org.pridara.duchinese.ui.views.common;

import app.resources.ResourceIdTables;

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

public class ProgressBar extends View {

    private final Paint trackPaint;
    private final Paint progressPaint;
    /**
     * Negative only before the first setProgress; that call applies its value directly instead of
     * animating.
     */
    private float progress = -1;
    /**
     * The running spring, kept so that the next setProgress can destroy it.
     */
    private Spring currentAnim;

    private RectF progressRect = new RectF();
    private RectF trackRect = new RectF();
    private float strokeWidth;
    private Paint borderPaint;
    /**
     * Extra inset of the progress fill inside the track, in pixels.
     */
    private float padding;

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray themedTypedArray = context.getTheme()
                .obtainStyledAttributes(attrs, ResourceIdTables.ProgressBar, 0, 0);
        int progressColor, trackColor, borderColor;
        try {
            trackColor = themedTypedArray.getColor(1, 0);
            strokeWidth = themedTypedArray.getDimension(2, 0);
            progressColor = themedTypedArray.getColor(3, 0);
            borderColor = themedTypedArray.getColor(0, 0);
            padding = themedTypedArray.getDimension(4, 0);
        } finally {
            themedTypedArray.recycle();
        }

        trackPaint = createPaint(strokeWidth, trackColor, false);
        // Border and progress are filled shapes; only the track is stroked.
        progressPaint = createPaint(0, progressColor, true);
        borderPaint = createPaint(0, borderColor, true);
    }

    private Paint createPaint(float strokeWidth, int color, boolean fill) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        return paint;
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the stroke width keeps the track's outline inside the view's bounds.
        float trackInset = strokeWidth / 2;
        float progressInset = trackInset + padding;
        // Half the height in whole pixels, so that the ends are semicircles; with height 20 and
        // trackInset 2 the track rect is 16 high with corner radius 8.
        float borderRadius = getHeight() / 2;
        trackRect.set(trackInset, trackInset, getWidth() - trackInset, getHeight() - trackInset);
        progressRect.set(progressInset, progressInset, getWidth() - progressInset, getHeight() - progressInset);
        // The border fill uses the track rect and sits behind everything else.
        canvas.drawRoundRect(trackRect, borderRadius - trackInset, borderRadius - trackInset, borderPaint);

        canvas.save();
        // Clips the full rounded fill at the progress fraction, so the left end stays rounded. For
        // example, width 200, progressInset 5 and height 20 at 0.5 give a right edge of 5 + 190 * 0.5 -
        // 5 = 95. At 1 or more there is no clip.
        if (progress < 1) {
            canvas.clipRect(progressInset,
                            0,
                            progressInset + (getWidth() - (progressInset * 2)) * progress - borderRadius / 2,
                            getHeight());
        }
        canvas.drawRoundRect(progressRect, borderRadius - progressInset, borderRadius - progressInset, progressPaint);
        canvas.restore();

        // The track outline is drawn last, so it lies over the edges of the fill.
        canvas.drawRoundRect(trackRect, borderRadius - trackInset, borderRadius - trackInset, trackPaint);
    }

    public void setProgress(float targetProgress) {
        if (progress < 0) {
            // Capped at 1 like the animated target, with no lower bound.
            progress = Math.min(1, targetProgress);
            invalidate();
        } else {
            if (currentAnim != null) {
                currentAnim.destroy();
            }
            // The spring goes from 0 to 1, and the listener maps that ratio onto the start..end
            // range.
            Spring anim = SpringSystem.create().createSpring();
            currentAnim = anim;
            // The animated target is capped at 1, as is the first value. Neither has a lower bound.
            final float end = Math.min(1, targetProgress);
            final float start = progress;
            anim.addListener(new SimpleSpringListener() {
                @Override
                public void onSpringUpdate(Spring animator) {
                    final float ratio = (float)animator.getCurrentValue();
                    // Once a spring overshoot pushes progress above 1, further updates leave it
                    // there until the spring rests and progress snaps to end.
                    if (progress <= 1) {
                        progress = start + ratio * (end - start);
                    }
                    invalidate();
                }

                @Override
                public void onSpringAtRest(Spring animator) {
                    // Snaps to the exact target, so any overshoot or rounding from the spring is
                    // discarded.
                    progress = end;
                }
            });
            anim.setEndValue(1.0);
        }
    }
}
