/*
 * Draws the highlight of the current word in a word list, fading it in over 100 ms, while earlier
 * highlights fade out over 150 ms. setHighlightIndex moves the previous index into the fading list
 * with a timestamp. onDraw then draws the current word and each fading entry, with an alpha worked
 * out from elapsed milliseconds. While any fade is running it asks for another frame every 17 ms.
 * Words flagged for grammar highlighting go through MarqueeWordPainter with the grammar paints
 * when grammar is enabled; all other words draw their segment bitmaps. setMarqueeWords drops the
 * fading entries and clears an index that no longer fits the new list.
 */
package org.pridara.duchinese.ui.views.marquee;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import textlayout.LexicalPart;

import ui.ColorResolver;

import org.pridara.duchinese.models.marquee.BaseMarqueeWord;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class MarqueeHighlightView extends View {
    /**
     * -1 means that no word is highlighted.
     */
    private int highlightIndex;
    /**
     * Milliseconds from System.nanoTime when the current highlight began, cut to int; the code
     * only ever uses differences between such values.
     */
    private int highlightStartTime;
    private List<BaseMarqueeWord> marqueeWords;
    private List<HighlightEntry> fadingHighlights;
    private Paint plainPaint;
    private Paint textPaint;
    private boolean grammarEnabled = true;
    Paint fadeGrammarPaint;
    Paint grammarPaint;

    /**
     * A previous highlight that is still fading out. Its timestamp is taken at construction, on
     * the same int millisecond scale as highlightStartTime.
     */
    private static class HighlightEntry {
        public int wordIndex;
        public int startTimeMillis;

        public HighlightEntry(int wordIndex) {
            this.wordIndex = wordIndex;
            startTimeMillis = (int)(System.nanoTime() / 1000 / 1000);
        }
    }

    public MarqueeHighlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        highlightIndex = -1;
        fadingHighlights = new ArrayList<>();
        plainPaint = new Paint();
        textPaint = null;
        fadeGrammarPaint = new Paint();
        grammarPaint = new Paint();
        setWillNotDraw(false);
    }

    /**
     * Draws each segment's hanzi bitmap at the top-left of its glyph bounds and skips segments
     * without one; a null paint draws the bitmap at full strength.
     */
    private void drawHighlightBitmaps(Canvas canvas, List<LexicalPart> segments, Paint paint) {
        for (LexicalPart segment : segments) {
            if (segment.hanziBitmap != null) {
                canvas.drawBitmap(segment.hanziBitmap, segment.glyphBounds.left, segment.glyphBounds.top, paint);
            }
        }
    }

    /**
     * Returns true if any entry is still inside its 150 ms fade. Alpha falls linearly: at 75 ms it
     * is 255 - 75*255/150 = 128. Entries past 150 ms are removed through the iterator, which lets
     * the list shrink during the loop without a ConcurrentModificationException.
     */
    private boolean drawFadingHighlights(Canvas canvas) {

        ListIterator<HighlightEntry> iter = fadingHighlights.listIterator();
        boolean isStillAnimating = false;

        while(iter.hasNext()) {
            HighlightEntry hl = iter.next();
            // hl.wordIndex must still be valid in marqueeWords; setMarqueeWords clears this list
            // whenever the words are replaced.
            BaseMarqueeWord word = marqueeWords.get(hl.wordIndex);

            int elapsedTime = (int)(System.nanoTime() / 1000 / 1000) - hl.startTimeMillis;

            int animationTime = 150;

            if (elapsedTime <= animationTime) {
                isStillAnimating = true;
                if (word.isGrammarHighlighted() && this.grammarEnabled) {
                    fadeGrammarPaint.setAlpha(255 - elapsedTime * 255 / animationTime);
                    MarqueeWordPainter.INSTANCE.drawWord(canvas, word, fadeGrammarPaint, textPaint, 21, true, null);
                } else {
                    plainPaint.setAlpha(255 - elapsedTime * 255 / animationTime);
                    drawHighlightBitmaps(canvas, word.getSegments(), plainPaint);
                }
            } else {
                iter.remove();
            }
        }
        return isStillAnimating;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean isStillAnimating = false;

        // Fading entries are drawn only inside this block, so they stop appearing while the index
        // is -1 or no words are set.
        if (marqueeWords != null && highlightIndex != -1) {
            BaseMarqueeWord word = marqueeWords.get(highlightIndex);
            int animationDuration = 100;
            int currentTimeInMillis = (int)(System.nanoTime() / 1000 / 1000);
            int elapsedTime = (currentTimeInMillis - highlightStartTime);
            boolean isGrammar = word.isGrammarHighlighted();
            // After 100 ms the word is drawn at full strength; before that its alpha is
            // 255*elapsed/100, so at 40 ms it is 102.
            if (elapsedTime >= animationDuration) {
                if (isGrammar && this.grammarEnabled) {
                    MarqueeWordPainter.INSTANCE.drawWord(canvas, word, grammarPaint, textPaint,
                            21, true, null);
                } else {
                    drawHighlightBitmaps(canvas, word.getSegments(), null);
                }
            } else {
                isStillAnimating = true;
                if (isGrammar && this.grammarEnabled) {
                    fadeGrammarPaint.setAlpha(255 * elapsedTime / animationDuration);
                    MarqueeWordPainter.INSTANCE.drawWord(canvas, word, fadeGrammarPaint, textPaint,
                            21, true, null);
                } else {
                    plainPaint.setAlpha(255 * elapsedTime / animationDuration);
                    drawHighlightBitmaps(canvas, word.getSegments(), plainPaint);
                }
            }

            isStillAnimating |= drawFadingHighlights(canvas);
        }

        if (isStillAnimating) {
            // Requests the next frame about 17 ms later; once every fade has finished, no further
            // frames are requested.
            postInvalidateDelayed(17);
        }
    }

    public void setGrammarEnabled(boolean isEnabled) {
        this.grammarEnabled = isEnabled;
    }

    /**
     * Passing the current index does nothing, so repeated calls do not restart the fade-in. The
     * old index is queued to fade out only while the view is VISIBLE.
     */
    public void setHighlightIndex(int index) {
        if (index == highlightIndex) {
            return;
        }

        if (highlightIndex != -1 && getVisibility() == VISIBLE) {
            fadingHighlights.add(new HighlightEntry(highlightIndex));
        }

        highlightStartTime = (int)(System.nanoTime() / 1000 / 1000);
        highlightIndex = index;
        invalidate();
    }

    public void setMarqueeWords(List<BaseMarqueeWord> marqueeWords) {
        this.marqueeWords = marqueeWords;
        fadingHighlights.clear();
        // An index past the end of the new list is reset to -1. A null list keeps the index, and
        // onDraw then draws nothing.
        if (marqueeWords != null && highlightIndex >= marqueeWords.size()) {
            highlightIndex = -1;
        }
        invalidate();
    }

    /**
     * Stores the text paint passed to MarqueeWordPainter, and gives both grammar paints the same
     * color resolved from one color resource.
     */
    public void setTextPaint(Paint textPaint) {
        this.textPaint = textPaint;
        fadeGrammarPaint.setColor(ColorResolver.INSTANCE.getColor(getContext(), 2131099831));
        grammarPaint.setColor(ColorResolver.INSTANCE.getColor(getContext(), 2131099831));
    }
}
