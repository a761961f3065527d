/*
 * Draws the pinyin bitmap of every segment of each word whose index falls in one of the given
 * ranges, treated as [start, end). Both setters trigger a redraw, but the ranges setter skips it
 * when handed the same list object again.
 */
package org.pridara.duchinese.ui.views.marquee;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import textlayout.LexicalPart;

import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.models.marquee.BaseMarqueeWord;
import org.pridara.duchinese.util.Range;

public class MarqueeSentenceHighlightView extends View {
    private List<BaseMarqueeWord> marqueeWords;
    /**
     * Starts empty, so onDraw has a list to loop over before any ranges arrive.
     */
    private List<Range> highlightRanges = new ArrayList<>();

    public MarqueeSentenceHighlightView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setWillNotDraw(false);
    }

    private void drawSentenceHighlights(Canvas canvas, List<LexicalPart> segments) {
        for (LexicalPart segment : segments) {
            if (segment.pinyinBitmap != null) {
                canvas.drawBitmap(segment.pinyinBitmap, segment.glyphBounds.left, segment.glyphBounds.top, null);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Range r : highlightRanges) {
            // end is exclusive: a range from 3 to 5 draws words 3 and 4.
            for (int i = r.start; i < r.end; i++) {
                // With no word list nothing is drawn, and an index of -1 is skipped.
                if (this.marqueeWords != null && i != -1) {
                    drawSentenceHighlights(canvas,  this.marqueeWords.get(i).getSegments());
                }
            }
        }
    }

    public void setHighlightIndexRanges(List<Range> ranges) {
        // The comparison is by reference: passing the same list instance again is ignored even if
        // its contents changed, so a redraw needs a new list.
        if (ranges == this.highlightRanges) {
            return;
        }
        this.highlightRanges = ranges;
        invalidate();
    }

    public void setMarqueeWords(List<BaseMarqueeWord> marqueeWords) {
        this.marqueeWords = marqueeWords;
        invalidate();
    }
}
