/*
 * Draws the text of every segment of every word at the segment's position. Silent words use the
 * silent paint and all others use the normal paint; highlighted words are drawn bold. Both styles
 * are built from the typeface captured when setTextPaint was called.
 */
package org.pridara.duchinese.ui.views.marquee;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import textlayout.LexicalPart;

import java.util.List;

import org.pridara.duchinese.models.marquee.BaseMarqueeWord;

public class MarqueeTextView extends View {
    private List<BaseMarqueeWord> marqueeWords;
    private Paint textPaint;
    private Paint silentTextPaint;
    private Typeface typeface;
    /**
     * Holds the text of the last segment drawn; it starts as a single space.
     */
    String lastText = " ";

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint p;
        if (marqueeWords != null) {
            for (BaseMarqueeWord word : marqueeWords) {
                // Both paints must be set before a word list is drawn, because the chosen paint
                // has its typeface changed in place.
                if (word.isSilentWord()) {
                    p = silentTextPaint;
                } else {
                    p = textPaint;
                }
                if (word.isHighlighted()) {
                    // A typeface is created for every word on each draw. The base comes from
                    // setTextPaint, so the silent paint is also given the text paint's typeface.
                    p.setTypeface(Typeface.create(typeface, Typeface.BOLD));
                } else {
                    p.setTypeface(Typeface.create(typeface, Typeface.NORMAL));
                }
                for (LexicalPart segment : word.getSegments()) {
                    // Segments whose text is exactly a newline are not drawn.
                    if ("\n".equals(segment.text)) {
                        continue;
                    }
                    lastText = segment.text;
                    canvas.drawText(segment.text, segment.position.x, segment.position.y, p);
                }
            }
        }
    }

    public void setMarqueeWords(List<BaseMarqueeWord> marqueeWords) {
        this.marqueeWords = marqueeWords;
        invalidate();
    }

    public void setSilentTextPaint(Paint textPaint) {
        this.silentTextPaint = textPaint;
    }

    public void setTextPaint(Paint textPaint) {
        this.textPaint = textPaint;
        // The base typeface is captured once here, so the bold and normal changes made in onDraw
        // do not alter it.
        typeface = textPaint.getTypeface();
    }
}
