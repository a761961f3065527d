/*
 * Draws one word from the supplied list, the one at highlightIndex, through the shared
 * MarqueeTextRenderer as a focus overlay. The owner supplies the words and the text paint, then
 * moves the focus with setHighlightIndex. An index of -1 or a missing list draws nothing. The text
 * color and both highlight paints are read from resources once, when the view is constructed.
 */
package org.pridara.duchinese.marquee;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import androidx.core.content.ContextCompat;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.MarqueeWord;

import utils.ResourceUtils;

public final class MarqueeFocusView extends View {

    public MarqueeFocusView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // On Android 10 and later, force dark is turned off so the system does not recolor the
        // fixed highlight colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }
    }

    private List<? extends MarqueeWord> marqueeWords;
    private Paint textPaint;
    /**
     * -1 means no word is focused. Any other value must be a valid index into marqueeWords, or get
     * throws in onDraw.
     */
    private int highlightIndex = -1;
    private boolean grammarEnabled = true;
    private final int textColor = ResourceUtils.getColor(R.color.primaryTextColor, getContext());
    private final Paint focusedHighlightPaint = new Paint() {{
        setColor(ContextCompat.getColor(getContext(), R.color.highlightFocused));
    }};
    private final Paint focusedGrammarPaint = new Paint() {{
        setColor(ContextCompat.getColor(getContext(), R.color.grammarFocused));
    }};
    private final String tag = "MarqueeFocusView";

    @Override
    protected void onDraw(Canvas c) {
        if ((marqueeWords != null) && (highlightIndex != -1)) {
            MarqueeWord word = marqueeWords.get(highlightIndex);

            // The grammar color is used only when the word has a visible grammar highlight and
            // grammar display is enabled. In every other case the plain focus color is used.
            Paint paint = word.shouldShowGrammarHighlight() && grammarEnabled
                    ? focusedGrammarPaint
                    : focusedHighlightPaint;

            // textPaint is passed exactly as setTextPaint left it, which is null if that setter
            // was never called.
            MarqueeTextRenderer.INSTANCE.drawWord(
                    c, word, paint, textPaint, 21, true, textColor);
        }
    }

    /**
     * Does not invalidate, so the change appears only on the next redraw caused elsewhere.
     */
    public void setGrammarEnabled(boolean grammarEnabled) {
        this.grammarEnabled = grammarEnabled;
    }

    public void setHighlightIndex(int index) {
        // Returning early on an unchanged index avoids a redraw for repeated calls with the same
        // focus.
        if (index == highlightIndex) {
            return;
        }
        highlightIndex = index;
        invalidate();
    }

    public void setMarqueeWords(List<? extends MarqueeWord> marqueeWords) {
        this.marqueeWords = marqueeWords;
        invalidate();
    }

    /**
     * Also does not invalidate.
     */
    public void setTextPaint(Paint paint) {
        textPaint = paint;
    }
}
