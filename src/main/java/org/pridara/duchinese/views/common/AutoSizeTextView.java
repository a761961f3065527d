/*
 * A TextView that sets its text to the largest size at which the laid-out text fits the padded box
 * and stays within getMaxLines. It searches between a minimum read from styled attribute index 0
 * and the text size the view had after inflation. Fitting runs on measure and on size change, and
 * setText requests a layout so new text is fitted again.
 */
package org.pridara.duchinese.views.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import org.pridara.duchinese.Styleables;

public class AutoSizeTextView extends TextView {
    private float minTextSize;
    private float maxTextSize;

    public AutoSizeTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Index 0 gives the minimum; a missing attribute leaves it at 0.
        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, Styleables.AutoSizeTextView, 0, 0);
        try {
            minTextSize = a.getDimension(0, 0);
        } finally {
            a.recycle();
        }
    }

    private void fitTextToBox(String text, int viewWidth, int viewHeight) {
        if (viewWidth <= 0) {
            return;
        }

        int textWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        int textHeight = viewHeight - getPaddingTop() - getPaddingBottom();
        // Binary search by halving the interval. Example: with low 10 and high 40, the first trial
        // is 25; if it fits, low becomes 25 and the next trial is 32.5. The loop stops once the
        // gap is 0.5px or less.
        float high = this.maxTextSize;
        float low = this.minTextSize;

        // A copy, so trial sizes never change the paint the view draws with.
        TextPaint textPaint = new TextPaint(getPaint());
        while ((high - low) > 0.5f) {
            float size = (high + low) / 2;
            textPaint.setTextSize(size);

            @SuppressLint("DrawAllocation") StaticLayout layout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            // Text that is too tall or uses too many lines means the trial size is too big.
            if (layout.getHeight() > textHeight || layout.getLineCount() > getMaxLines()) {
                high = size;
            } else {
                low = size;
            }
        }

        // Low is the largest trial size that fit, or the minimum if none did.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        maxTextSize = getTextSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured width comes from the previous pass; before any measure it is 0, and fitting
        // returns early.
        int width = getMeasuredWidth();
        int height = MeasureSpec.getSize(heightMeasureSpec);
        String text = getText().toString();
        fitTextToBox(text, width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        String text = getText().toString();
        fitTextToBox(text, w, h);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        requestLayout();
    }
}
