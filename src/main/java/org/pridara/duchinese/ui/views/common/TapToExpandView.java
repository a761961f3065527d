/*
 * Shows text in a LinearLayout inflated from a layout holding a text view and two hint views.
 * setText limits the text to a styled number of lines and shows both hints when it is longer, and
 * a tap anywhere on the view lifts the limit and hides the hints. The line limit is applied in a
 * posted task, because the text view reports no lines until it has laid out the new text. The
 * expanded flag survives instance-state save and restore through SavedState.
 */
package org.pridara.duchinese.ui.views.common;

import org.pridara.duchinese.R;

import app.resources.ResourceIdTables;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TapToExpandView extends LinearLayout {
    private TextView textView;
    private boolean expanded;
    /**
     * Styled integer at index 0; 0 when not set.
     */
    private final int maxCollapsedLines;
    private View expandHint;
    private View collapseHint;

    public TapToExpandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.tap_to_expand_view, this);

        TypedArray themedTypedArray = context.getTheme().obtainStyledAttributes(attrs, ResourceIdTables.TapToExpandView, 0, 0);
        try {
            maxCollapsedLines = themedTypedArray.getInt(0, 0);
        } finally {
            themedTypedArray.recycle();
        }

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the view expanded so that a later applyLineLimit keeps the full text.
                expanded = true;
                textView.setMaxLines(Integer.MAX_VALUE);
                expandHint.setVisibility(View.GONE);
                collapseHint.setVisibility(View.GONE);
                invalidate();
                requestLayout();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setText and the click handler use these fields, so they are null until this runs.
        textView = (TextView)findViewById(R.id.tapToExpandTextView);
        expandHint = findViewById(R.id.tapToExpandHintLayout);
        collapseHint = findViewById(R.id.tapToCollapseHintLayout);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Only the flag is restored; applyLineLimit honours it on its next run.
        expanded = ss.expanded;
        invalidate();
        requestLayout();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.expanded = expanded;
        return ss;
    }

    private static class SavedState extends BaseSavedState {
        boolean expanded;
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            // Stored as 1 or 0 after the parent state; the parcel constructor must read in the
            // same order.
            out.writeInt(expanded ? 1 : 0);
        }

        private SavedState(final Parcel in) {
            super(in);
            expanded = (in.readInt() == 1);
        }

        SavedState(final Parcelable superState) {
            super(superState);
        }
    }

    public void setText(String text) {
        // New text always starts collapsed; null text still clears the flag but keeps the old text
        // and limit.
        expanded = false;
        if (text != null) {
            textView.setText(text);
            // Posted so that it runs after the text view has laid out the new text and
            // getLineCount is meaningful.
            textView.post(TapToExpandView.this::applyLineLimitAndRelayout);
        }
    }

    private void applyLineLimitAndRelayout() {
        applyLineLimit();
        requestLayout();
    }

    // Collapses the text to maxCollapsedLines unless the view has been expanded
    private void applyLineLimit() {
        final int lineCount = textView.getLineCount();
        // A count of 0 means the text has not been laid out, so the current limit and hints are
        // kept.
        if (lineCount == 0) {
            return;
        }

        // With maxCollapsedLines 3, five lines that are not expanded are cut to 3 with both hints
        // shown, while two lines are unlimited with both hints hidden.
        final boolean limitLines = !expanded && lineCount > maxCollapsedLines;
        final int maxLines = limitLines ? maxCollapsedLines : Integer.MAX_VALUE;
        textView.setMaxLines(maxLines);
        expandHint.setVisibility(limitLines ? View.VISIBLE : View.GONE);
        collapseHint.setVisibility(limitLines ? View.VISIBLE : View.GONE);
    }
}
