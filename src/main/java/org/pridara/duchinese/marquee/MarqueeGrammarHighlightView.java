/*
 * Paints a highlight for every word in the list that has a visible grammar highlight, using
 * MarqueeTextRenderer, and fades the whole layer in and out. Drawing needs the marquee view
 * reference, the word list and the highlight paint to be set, and onDraw does nothing if any of
 * them is missing. The hanzi paint and a fixed offset are passed to the renderer for each word.
 */
package org.pridara.duchinese.marquee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import org.pridara.duchinese.models.json.MarqueeWord;

import utils.DisplayUtils;

public final class MarqueeGrammarHighlightView extends View {
    private List<? extends MarqueeWord> marqueeWords;
    private MarqueeView marqueeView;
    private Paint paint;
    private Paint hanziPaint;
    private float offset;

    public MarqueeGrammarHighlightView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Converted from 4 dp once, so the offset scales with screen density.
        offset = DisplayUtils.dpToPixels(4, context);
        // Clears the will-not-draw flag so that onDraw is actually called.
        setWillNotDraw(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }
    }

    /**
     * Becomes true as soon as a fade-in starts, because visibility is set before alpha reaches 1.
     * It stays true during a fade-out until the animation ends.
     */
    public boolean isFullyVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // marqueeView is only checked for null and is not otherwise used when drawing.
        if (marqueeView != null) {
            if (marqueeWords == null || paint == null) return;

            for (MarqueeWord word : marqueeWords) {
                if (word.shouldShowGrammarHighlight()) {
                    // The text color argument is left at its default
                    MarqueeTextRenderer.INSTANCE.drawWord(
                            canvas, word, paint, hanziPaint, offset, false);
                }
            }
        }
    }

    public void setHanziPaint(Paint hanziPaint) {
        this.hanziPaint = hanziPaint;
    }

    public void setMarqueeView(MarqueeView marqueeView) {
        this.marqueeView = marqueeView;
    }

    public void setMarqueeWords(List<? extends MarqueeWord> marqueeWords) {
        this.marqueeWords = marqueeWords;
        invalidate();
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public void setVisible(boolean visible) {
        if (visible) {
            // Resetting alpha to 0 makes the fade start from transparent even if an earlier
            // fade-out stopped partway. Clearing the listener stops a pending fade-out listener
            // from setting GONE after this fade-in.
            setAlpha(0);
            setVisibility(VISIBLE);
            animate().alpha(1).setDuration(200).setListener(null);
        } else {
            // Visibility changes to GONE only when the 200 ms fade finishes, so until then the
            // view keeps its space and is still drawn.
            animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(GONE);
                }
            });
        }
    }
}
