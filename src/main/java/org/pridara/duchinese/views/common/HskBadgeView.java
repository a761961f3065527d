/*
 * Draws a fixed-size HSK badge. A rounded rectangle in the level's colour is covered by an inner
 * shape in the background colour, which leaves a coloured strip on the left and a thin coloured
 * border elsewhere. The level label is drawn on top of the inner shape. All sizes are dp values
 * multiplied by the display density. setHskLevel hides the badge for a null or UNKNOWN level.
 */
package org.pridara.duchinese.views.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import org.pridara.duchinese.R;

import pf.Hsk;

import zf.ResourceUtils;

public final class HskBadgeView extends View {
    private final RectF badgeRect;
    private final Paint textPaint;
    private final Paint levelPaint;
    private final Paint borderPaint;

    /**
     * Fills the inner shape, so only the left strip and border show the level colour.
     */
    private final int backgroundColor;

    private final float paddingX;
    private final float badgeWidth;
    private final float badgeHeight;
    private final float inset;
    private final float textOffset;

    private Hsk.Level level = Hsk.Level.UNKNOWN;

    public HskBadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Keeps the system's forced dark mode from recolouring the badge on Android Q and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }

        this.badgeRect = new RectF();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.textPaint = new Paint(1);
        this.levelPaint = new Paint(1);
        this.borderPaint = new Paint(1);

        // Example: at density 2 the badge is 132 by 60 px and the text is 32 px.
        float f = getResources().getDisplayMetrics().density;
        this.textPaint.setColor(ResourceUtils.getColor(R.color.primaryTextColor, context));
        this.textPaint.setTextSize(16.0f * f);
        this.textPaint.setTypeface(ResourcesCompat.getFont(context, R.font.open_sans));
        this.backgroundColor = ResourceUtils.getColor(R.color.hskBackground, context);
        this.paddingX = 10.0f * f;
        this.badgeWidth = 66.0f * f;
        this.badgeHeight = 30.0f * f;
        this.inset = 2.0f * f;
        this.textOffset = 2.0f * f;
    }

    public HskBadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * UNKNOWN and any level not listed fall back to hskDefault.
     */
    private int getLevelColor(Hsk.Level level) {
        switch (level) {
            case HSK1: {
                return ResourceUtils.getColor(R.color.hsk1, getContext());
            }
            case HSK2: {
                return ResourceUtils.getColor(R.color.hsk2, getContext());
            }
            case HSK3: {
                return ResourceUtils.getColor(R.color.hsk3, getContext());
            }
            case HSK4: {
                return ResourceUtils.getColor(R.color.hsk4, getContext());
            }
            case HSK5: {
                return ResourceUtils.getColor(R.color.hsk5, getContext());
            }
            case HSK6: {
                return ResourceUtils.getColor(R.color.hsk6, getContext());
            }
            default: {
                return ResourceUtils.getColor(R.color.hskDefault, getContext());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A 30dp badge gives corners of 10dp.
        float cornerRadiusOuter = badgeHeight / 3;

        // Draw outer badge (full colorful shape)
        levelPaint.setColor(getLevelColor(level));
        badgeRect.set(0f, 0f, badgeWidth, badgeHeight);
        canvas.drawRoundRect(badgeRect, cornerRadiusOuter, cornerRadiusOuter, levelPaint);

        // Draw inner "cutout" shape using border paint with rounded Path (sharp only on the left corners)
        borderPaint.setColor(backgroundColor);

        Path path = new Path();
        float cornerRadiusInner = cornerRadiusOuter * 0.9f;
        // The pairs are top-left, top-right, bottom-right and bottom-left, so only the right
        // corners are rounded.
        float[] radii = new float[] {
                0f, 0f,
                cornerRadiusInner, cornerRadiusInner,
                cornerRadiusInner, cornerRadiusInner,
                0f, 0f
        };
        // At density 1 the inner rect is (10, 2) to (64, 28). The 10dp on the left stays in the
        // level colour.
        path.addRoundRect(this.paddingX, this.inset, this.badgeWidth - this.inset, this.badgeHeight - this.inset, radii, Path.Direction.CW);
        canvas.drawPath(path, borderPaint);

        // The label is "HSK" followed by the level's ordinal in Hsk.Level. At density 1, x = 18
        // and the baseline is at (30 + 16) / 2 - 2 = 21.
        canvas.drawText(
                "HSK" + level.ordinal(),
                this.paddingX * 2 - textOffset,
                (badgeHeight + textPaint.getTextSize()) / 2 - textOffset,
                textPaint
        );
    }

    public final void setHskLevel(Hsk.Level level) {
        // For null or UNKNOWN, the stored level is left unchanged. INVISIBLE keeps the badge's
        // space in the layout.
        if (level == null || level == Hsk.Level.UNKNOWN) {
            setVisibility(INVISIBLE);
        } else {
            this.level = level;
            setVisibility(VISIBLE);
            invalidate();
        }
    }
}
