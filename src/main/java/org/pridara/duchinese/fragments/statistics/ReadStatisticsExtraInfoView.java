/*
 * Layout that shows one statistic as a title, a count and an info line, with setters that take
 * resource ids for the title, info and count color. The three TextViews are looked up in
 * onFinishInflate, so every setter works only after inflation has completed.
 */
package org.pridara.duchinese.fragments.statistics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.pridara.duchinese.R;

public final class ReadStatisticsExtraInfoView extends LinearLayout {

    private TextView titleView;
    private TextView countView;
    private TextView infoView;
    /**
     * Starts at -1 and keeps that value until setCount runs.
     */
    private int count = -1;

    public static final Companion COMPANION = new Companion();

    public ReadStatisticsExtraInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View findViewById = findViewById(R.id.title_text);
        titleView = (TextView) findViewById;
        View findViewById2 = findViewById(R.id.count_text);
        countView = (TextView) findViewById2;
        View findViewById3 = findViewById(R.id.info_text);
        infoView = (TextView) findViewById3;
    }

    public final int getCount() {
        return count;
    }

    /**
     * Stores any value but shows it only when positive: setCount(12) shows "12", while 0 or -3
     * shows "-".
     */
    public final void setCount(int i) {
        count = i;
        TextView textView2 = countView;
        if (i > 0) {
            String valueOf = String.valueOf(i);
            textView2.setText(valueOf);
        } else {
            textView2.setText("-");
        }
    }

    /**
     * Takes a color resource id, not a color value, and resolves it against the view's context.
     */
    public final void setCountColor(int i) {
        TextView textView = countView;
        textView.setTextColor(ContextCompat.c(getContext(), i));
    }

    public final void setInfo(int i) {
        TextView textView = infoView;
        textView.setText(i);
    }

    public final void setTitle(int i) {
        TextView textView = titleView;
        textView.setText(i);
    }

    /**
     * Holder with a private constructor, reachable only through the COMPANION instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
