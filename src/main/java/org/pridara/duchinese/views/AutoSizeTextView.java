/*
 * Shrinks the text size so the text fits inside the view's padded bounds and its maximum line
 * count. The size found at inflation is the upper limit and the styled minimum is the lower limit.
 * fitTextToBounds binary-searches between these two limits, laying out the text with a trial
 * StaticLayout at each step. It runs on every measure pass and every size change, and setText
 * requests a layout so that new text gets refitted.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import org.pridara.duchinese.StyleableAttrs;

public class AutoSizeTextView extends TextView {
    private float originalTextSize;
    private float minTextSize;

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources.Theme theme = context.getTheme();
        // Index 0 is read as the minimum size in pixels, and it is 0 when unset. Recycling in
        // finally releases the array even if reading throws.
        TypedArray arr = theme.obtainStyledAttributes(attrs, StyleableAttrs.AutoSizeTextView, 0, 0);
        try {
            minTextSize = arr.getDimension(0, 0);
        } finally {
            arr.recycle();
        }
    }

    private void fitTextToBounds(String text, int width, int height) {
        // A zero width, as on the first measure pass, leaves the current size untouched.
        if (width <= 0) {
            return;
        }

        width = width - getPaddingLeft() - getPaddingRight();
        height = height - getPaddingTop() - getPaddingBottom();
        float lo = minTextSize;
        float hi = originalTextSize;
        float threshold = 0.5f;
        TextPaint textPaint = getPaint();

        // Binary search for the largest text size that still fits the bounds
        while ((hi - lo) > threshold) {
            // Example: with limits 10 and 40 the first try is 25. If it fits, lo becomes 25,
            // otherwise hi does, and this repeats until the gap is at most 0.5. lo is the result,
            // so when no tried size fits the minimum is used.
            float size = (hi + lo) / 2;
            textPaint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            if (layout.getHeight() <= height && layout.getLineCount() <= getMaxLines()) {
                lo = size;
            } else {
                hi = size;
            }
        }

        // Sizes here are in pixels, so the unit must be PX rather than the default scaled unit.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
        if (!text.contentEquals(getText())) {
            super.setText(text);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        originalTextSize = getTextSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This is the width stored by the previous measure pass, which is 0 before the first one.
        int parentWidth = getMeasuredWidth();
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        String text = getText().toString();
        fitTextToBounds(text, parentWidth, parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        String text = getText().toString();
        fitTextToBounds(text, width, height);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        requestLayout();
    }
}
