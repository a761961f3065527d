/*
 * Three-way time filter for all time, month and week, built from three TextViews found in
 * onFinishInflate. A tap and a setTimeSegment call both go through updateSelection. It marks only
 * the matching view as selected, recolors all three and then notifies the listener with the chosen
 * TimeSegment. getTimeSegment reads the choice back from the views' selected flags rather than
 * from a stored field.
 */
package org.pridara.duchinese.fragments.statistics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import model.TimeSegment;

import org.pridara.duchinese.R;

import util.ThemeUtils;

public final class ReadStatisticsTimeSegmentView extends LinearLayout {

    private OnTimeSegmentClickListener listener;
    private TextView allTimeSegment;
    private TextView monthSegment;
    private TextView weekSegment;

    public ReadStatisticsTimeSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener fires on every call, including calls from setTimeSegment and repeat taps on the
     * segment that is already chosen.
     */
    private void updateSelection(View view, TimeSegment timeSegment) {
        for (TextView textView : new TextView[]{allTimeSegment, monthSegment, weekSegment}) {
            textView.setSelected(textView.equals(view));
            // Unselected segments use the darker text color in dark mode
            int i = !textView.isSelected() && ThemeUtils.isDarkMode(getContext())
                    ? R.color.grayDarkText : R.color.grayText;
            // In light mode all three segments use grayText, so the selection shows only through
            // the selected state.
            textView.setTextColor(ContextCompat.c(getContext(), i));
        }
        if (listener != null) {
            listener.onTimeSegmentClick(timeSegment);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        View findViewById = findViewById(R.id.time_segment_all);

        TextView textView = allTimeSegment = (TextView) findViewById;
        textView.setOnClickListener((view) -> {
            updateSelection(view, TimeSegment.ALL);
        });

        findViewById = findViewById(R.id.time_segment_month);

        TextView textView2 = monthSegment = (TextView) findViewById;
        textView2.setOnClickListener((view2) -> {
            updateSelection(view2, TimeSegment.MONTH);
        });

        findViewById = findViewById(R.id.time_segment_week);

        TextView textView3 = weekSegment = (TextView) findViewById;
        textView3.setOnClickListener((view3) -> {
            updateSelection(view3, TimeSegment.WEEK);
        });
    }

    public final void setOnTimeSegmentClickListener(OnTimeSegmentClickListener onTimeSegmentClickListener) {
        listener = onTimeSegmentClickListener;
    }

    /**
     * When no segment is selected, as before any selection call, this falls through to WEEK.
     */
    public final TimeSegment getTimeSegment() {
        TextView allTimeSegment = this.allTimeSegment;

        if (allTimeSegment.isSelected()) {
            return TimeSegment.ALL;
        }
        return monthSegment.isSelected() ? TimeSegment.MONTH : TimeSegment.WEEK;
    }

    /**
     * The matching view is passed on as if it had been tapped, so the listener also hears changes
     * made here.
     */
    public final void setTimeSegment(TimeSegment timeSegment) {
        TextView textView = null;
        switch (timeSegment) {
            case ALL:
                textView = allTimeSegment;
                break;
            case MONTH:
                textView = monthSegment;
                break;
            case WEEK:
                textView = weekSegment;
                break;
        }
        updateSelection(textView, timeSegment);
    }

    /**
     * Called after the segment views' selection and colors have been updated.
     */
    public static interface OnTimeSegmentClickListener {
        void onTimeSegmentClick(TimeSegment timeSegment);
    }
}
