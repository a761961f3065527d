/*
 * Shrinks the text to the largest size that fits the view's padded box and its max line count,
 * searching between a styled minimum and the text size the view was inflated with. Fitting runs on
 * each measure pass and on each size change, and setText requests a new layout so that changed
 * text is fitted again. maxTextSize is only set in onFinishInflate, so the search has an upper
 * bound only for views inflated from XML.
 */
package org.pridara.duchinese.ui.views.common;

import app.resources.ResourceIdTables;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class AutoSizeTextView extends TextView {
    /**
     * Styled attribute at index 0, in pixels; 0 when not set.
     */
    private float minTextSize;
    /**
     * The inflated text size in pixels; it is the search's upper bound.
     */
    private float maxTextSize;

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray themedTypedArray = context.getTheme().obtainStyledAttributes(attrs, ResourceIdTables.AutoSizeTextView, 0, 0);
        try {
            minTextSize = themedTypedArray.getDimension(0, 0);
        } finally {
            themedTypedArray.recycle();
        }
    }

    private void resizeToFit(String text, int width, int height) {
        // Before the first layout the width is 0 and there is nothing to fit.
        if (width <= 0) {
            return;
        }

        final int availableWidth = width - getPaddingLeft() - getPaddingRight();
        final int availableHeight = height - getPaddingTop() - getPaddingBottom();
        // The search stops once the range is 0.5 px or narrower. For example, min 10 and max 30
        // try 20 first; if 20 fits, the range becomes 20..30 and 25 is tried next.
        final float threshold = 0.5f;
        float low = minTextSize;
        float high = maxTextSize;
        final TextPaint paint = getPaint();

        // Binary search for the largest text size that still fits
        while ((high - low) > threshold) {
            float size = (high + low) / 2;
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, availableWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            if (layout.getHeight() > availableHeight || layout.getLineCount() > getMaxLines()) {
                high = size; // too big, decrease
            } else {
                low = size; // too small, increase
            }
        }
        // low is the last size that fitted, or the minimum if none did, so the minimum is applied
        // even when it overflows.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
        // Re-applies the current text so it is laid out again at the new size.
        super.setText(getText());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        maxTextSize = getTextSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from the previous measure pass, since super.onMeasure has not run yet, while
        // height comes from the incoming spec.
        int width = getMeasuredWidth();
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        resizeToFit(getText().toString(), width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        resizeToFit(getText().toString(), width, height);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // A new layout runs onMeasure, which fits the new text.
        requestLayout();
    }
}
