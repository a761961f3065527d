/*
 * Draws a short colored bar under each segment of every word whose level is known. The bar comes
 * from a one-pixel-wide gradient bitmap tinted with that level's color. The gradient is built once
 * in the constructor and stretched into each segment's rectangle; a SRC_IN color filter swaps in
 * the level's color but keeps the gradient's alpha profile. Bar positions come from segment glyph
 * bounds and positions, shifted down by a quarter of the hanzi text size set through
 * setHanziPaint. setVisible fades the whole view in or out.
 */
package org.pridara.duchinese.ui.views.marquee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import textlayout.LexicalPart;

import java.util.List;

import org.pridara.duchinese.models.CoreWord;
import org.pridara.duchinese.models.marquee.BaseMarqueeWord;

public class MarqueeLevelHintsView extends View {
    private MarqueeView marqueeView;
    private List<BaseMarqueeWord> marqueeWords;
    private final Paint hintPaint;
    /**
     * The system's short animation time, used for both fade directions.
     */
    private int animDuration;

    private Bitmap gradientBitmap;
    private Rect hintRect;

    /**
     * The bar is 3 dp high and 1 dp is trimmed from each end, converted to pixels once using the
     * display density.
     */
    private int hintHeight;
    /**
     * Vertical offset added to segment.position.y; it stays 0 until setHanziPaint is called.
     */
    private int hanziOffset;
    private int hintInset;

    public MarqueeLevelHintsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        hintRect = new Rect();
        setWillNotDraw(false);

        hintHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
        hintInset = (int) (1 * context.getResources().getDisplayMetrics().density);
        hintPaint = new Paint();

        gradientBitmap = createGradientBitmap();
    }

    /**
     * Builds a 1 by hintHeight bitmap whose alpha rises from transparent to opaque white at 40% of
     * the height and falls back to transparent, so any stretched copy has soft top and bottom
     * edges.
     */
    private Bitmap createGradientBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(1, hintHeight, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(bitmap);

        paint.setShader(new LinearGradient(0, 0, 0, hintHeight,
                new int[]{0, 0xffffffff, 0},
                new float[]{0f, 0.4f, 1.0f},
                Shader.TileMode.CLAMP));
        canvas.drawRect(new RectF(0, 0, 1, hintHeight), paint);

        return bitmap;
    }

    /**
     * SRC_IN keeps the gradient's alpha and takes the level's color, so one bitmap serves every
     * level. The shared paint is recolored for each word, and nothing changes when there is no
     * context.
     */
    private void setPaintColor(CoreWord.Level level) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        int hintColor = level.getColor(context);
        PorterDuffColorFilter colorFilter =
                new PorterDuffColorFilter(hintColor, PorterDuff.Mode.SRC_IN);

        hintPaint.setColorFilter(colorFilter);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until both the marquee view and the word list are set.
        if (marqueeView == null || marqueeWords == null || hintPaint == null) {
            return;
        }

        for (int i = 0; i < marqueeWords.size(); i++) {
            int minLeft;
            BaseMarqueeWord word = marqueeWords.get(i);

            CoreWord.Level level = word.getLevel();
            // Words of UNKNOWN level get no bar.
            if (level == CoreWord.Level.UNKNOWN) {
                continue;
            }
            setPaintColor(level);

            // The carry-over edge is reset for each word, so bars never join across two words.
            minLeft = Integer.MAX_VALUE;

            for (LexicalPart segment : word.getSegments()) {
                // A segment that starts a new line drops the carry-over, so its bar begins at its
                // own inset left edge.
                if (segment.startsNewLine) {
                    minLeft = Integer.MAX_VALUE;
                }
                // Within a line, left is the smaller of this segment's inset edge and the previous
                // segment's right end, so one word's bars join up. Example: previous right 120,
                // this glyph left 125 plus inset 2 gives 127, so the bar starts at 120 and covers
                // the gap.
                int left = Math.min(minLeft, segment.glyphBounds.left + hintInset);

                int segmentWidth = 0;
                if (segment.hanziBitmap != null) {
                    // Width comes from the hanzi bitmap; a segment without one counts as 0 wide.
                    segmentWidth = segment.hanziBitmap.getWidth();
                }
                int right = segment.glyphBounds.left + segmentWidth - hintInset;

                minLeft = right;
                // Bars sit below the segment's baseline position, shifted by hanziOffset.
                int y = segment.position.y + hanziOffset;
                hintRect.set(left, y, right, y + hintHeight);
                canvas.drawBitmap(gradientBitmap, null, hintRect, hintPaint);
            }
        }
    }

    public void setHanziPaint(Paint hanziPaint) {
        // A quarter of the text size: a 40 px hanzi paint gives an offset of 10.
        hanziOffset = (int) (hanziPaint.getTextSize() * 0.25);
    }

    public void setMarqueeView(MarqueeView marqueeView) {
        this.marqueeView = marqueeView;
    }

    public void setMarqueeWords(List<BaseMarqueeWord> marqueeWords) {
        this.marqueeWords = marqueeWords;
        invalidate();
    }

    /**
     * Fading in starts from alpha 0 and clears the animator's listener, so it carries no GONE
     * callback from a fade-out. Fading out sets GONE once the animation ends.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            setAlpha(0);
            setVisibility(VISIBLE);
            animate().alpha(1).setDuration(animDuration).setListener(null);
        } else {
            animate()
                    .alpha(0)
                    .setDuration(animDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            setVisibility(GONE);
                        }
                    });
        }
    }
}
