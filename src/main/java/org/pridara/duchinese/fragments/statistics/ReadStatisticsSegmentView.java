/*
 * One segment of a statistics segmented control, showing a count and a title. Its look follows a
 * three-value SegmentState. setChecked moves it to SELECTED or NORMAL, and reset returns it to
 * NONE. Each change goes through setState, which recolors the count and calls updateBackground.
 * NORMAL and SELECTED both draw the resource given to setBackgroundResId, while NONE uses a
 * transparent background.
 */
package org.pridara.duchinese.fragments.statistics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.pridara.duchinese.R;

public final class ReadStatisticsSegmentView extends FrameLayout {

    private TextView countView;
    private TextView titleView;
    private int count;
    private int backgroundResId;
    private boolean checked;
    private ReadStatisticsSegmentView.SegmentState state = ReadStatisticsSegmentView.SegmentState.NONE;

    public ReadStatisticsSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * SELECTED and NORMAL share the configured background, so a checked and an unchecked segment
     * differ only by count color and the view's selected flag.
     */
    private void updateBackground() {
        int resId;
        switch (state) {
            case SELECTED:
            case NORMAL:
                resId = backgroundResId;
                break;
            default:
                resId = R.drawable.transparent_background;
                break;
        }
        setBackgroundResource(resId);
    }

    private ReadStatisticsSegmentView.SegmentState getState() {
        return state;
    }

    /**
     * Only SELECTED gets the highlighted count color; NORMAL and NONE both fall back to
     * darkGrayBorder.
     */
    private void setState(ReadStatisticsSegmentView.SegmentState segmentState) {
        state = segmentState;
        TextView countText = countView;

        int resId;
        switch (segmentState) {
            case SELECTED:
                resId = R.color.statisticsSegmentedTitleTextSelected;
                break;
            default:
                resId = R.color.darkGrayBorder;
                break;
        }

        countText.setTextColor(ContextCompat.c(getContext(), resId));
        updateBackground();
    }

    public final void reset() {
        setState(ReadStatisticsSegmentView.SegmentState.NONE);
    }

    /**
     * Derived from state rather than from the checked field, so it becomes false after reset.
     */
    public final boolean getChecked() {
        return getState() == SegmentState.SELECTED;
    }

    public final int getCount() {
        return count;
    }

    /**
     * setCount(0) gives a fresh segment the label "0" and has to come after the countView lookup.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        View findViewById = findViewById(R.id.count_text);

        countView = (TextView) findViewById;
        findViewById = findViewById(R.id.title_text);

        titleView = (TextView) findViewById;
        setCount(0);
    }

    public final void setBackgroundResId(int backgroundResId) {
        this.backgroundResId = backgroundResId;
    }

    /**
     * Also sets the view's selected flag, which selector drawables and child views can react to.
     */
    public final void setChecked(boolean checked) {
        this.checked = checked;
        setSelected(checked);
        setState(checked ? SegmentState.SELECTED : SegmentState.NORMAL);
    }

    /**
     * Shows the number as given, including zero and negatives, unlike ReadStatisticsExtraInfoView,
     * which shows a dash for those values.
     */
    public final void setCount(int count) {
        this.count = count;
        TextView countText = countView;

        countText.setText(String.valueOf(count));
    }

    public final void setTitle(int stringResId) {
        TextView titleText = titleView;

        titleText.setText(getContext().getString(stringResId));
    }

    /**
     * NONE is the initial state and also the state that reset restores.
     */
    public enum SegmentState {
        NONE,
        NORMAL,
        SELECTED
    }
}
