/*
 * Draws segment reading text in a paint supplied by the owner, and fades itself in or out as a
 * whole. Readings are drawn only for words that report kanji in their text and are pinned, with
 * each segment at its own reading position. Nothing is drawn until both the word list and the
 * paint are set; setMarqueeWords triggers a redraw, but setPaint does not.
 */
package org.pridara.duchinese.ui.views.marquee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import textlayout.LexicalPart;

import java.util.List;

import org.pridara.duchinese.models.marquee.BaseMarqueeWord;

public class MarqueePinyinView extends View {
    private MarqueeView marqueeView;
    private List<BaseMarqueeWord> marqueeWords;
    private Paint paint;
    private int animDuration;

    private Rect rect;

    public MarqueePinyinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The system's short animation time, used for both fade directions.
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        rect = new Rect();

        setWillNotDraw(false);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (marqueeWords == null || paint == null) {
            return;
        }

        for (BaseMarqueeWord word : marqueeWords) {
            // Words with no kanji, and words that are not pinned, are skipped whole.
            if (!word.getHasKanjiInText()) {
                continue;
            }
            if (!word.isPinned()) {
                continue;
            }
            for (LexicalPart segment : word.getSegments()) {
                // TextUtils.isEmpty is true for both null and empty readings, so such segments are
                // skipped.
                if (!TextUtils.isEmpty(segment.reading)) {
                    canvas.drawText(segment.reading, segment.readingPosition.x,
                            segment.readingPosition.y, paint);
                }
            }
        }
    }

    public void setMarqueeView(MarqueeView marqueeView) {
        this.marqueeView = marqueeView;
    }

    public void setMarqueeWords(List<BaseMarqueeWord> marqueeWords) {
        this.marqueeWords = marqueeWords;
        invalidate();
    }

    /**
     * No invalidate here; the new paint takes effect on the next draw triggered elsewhere.
     */
    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    /**
     * Fading in starts from alpha 0 and clears the animator's listener; fading out sets GONE once
     * the animation ends.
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
