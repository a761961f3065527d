/*
 * Shows text clipped to a configured number of lines, with a gradient layer and a caret, until the
 * view is tapped; then all lines are shown. setText resets the expanded flag and posts
 * refreshExpansion, so the line count is measured only after the TextView has laid out the new
 * text. updateCollapsedState uses that count and the flag to set max lines and the visibility of
 * the gradient and caret. The flag is carried through a configuration change by SavedState. The
 * child views come from the layout inflated in the constructor and are looked up in
 * onFinishInflate.
 */
package org.pridara.duchinese.views.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.pridara.duchinese.R;
import org.pridara.duchinese.Styleables;

public class TapToExpandView extends LinearLayout {
  /**
   * Read from attribute index 0, defaulting to 0. It is the line count both for deciding whether
   * to collapse and for the height of the collapsed text.
   */
  private final int maxCollapsedLines;
  private TextView textView;
  private View gradientLayer;
  private View caret;
  /**
   * True once tapped. Only setText sets it back to false.
   */
  private boolean expanded;

  public TapToExpandView(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflate(context, R.layout.tap_to_expand_view, this);
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, Styleables.TapToExpandView, 0 ,0);

    try {
      maxCollapsedLines = a.getInt(0, 0);
    } finally {
      a.recycle();
    }

    // A tap only expands. There is no path back to the collapsed state except a new setText.
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        expanded = true;

        textView.setMaxLines(Integer.MAX_VALUE);
        gradientLayer.setVisibility(View.GONE);
        caret.setVisibility(View.GONE);

        invalidate();
        requestLayout();
      }
    });
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    SavedState savedState = new SavedState(superState);

    // Only the expanded flag is saved; the text itself is not part of this state.
    savedState.expanded = expanded;

    return savedState;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // Assumes the state is the SavedState built in onSaveInstanceState.
    SavedState savedState = (SavedState) state;

    super.onRestoreInstanceState(savedState.getSuperState());

    // Only the flag is restored here. Max lines and the visibility of the gradient and caret
    // change the next time updateCollapsedState runs.
    expanded = savedState.expanded;

    invalidate();
    requestLayout();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    textView = (TextView)findViewById(R.id.text);
    gradientLayer = findViewById(R.id.gradient_layer);
    caret = findViewById(R.id.caret);
  }

  public void setText(String text) {
    // Reset before the null check, so a null text also clears the flag while keeping the old text
    // on screen.
    expanded = false;

    if (text == null) {
      return;
    }

    textView.setText(text);

    // Posting defers the check until after layout. Before a layout exists, getLineCount returns 0,
    // and that case is skipped below.
    textView.post(this::refreshExpansion);
  }

  private void refreshExpansion() {
    updateCollapsedState();
    requestLayout();
  }

  private void updateCollapsedState() {
    int lineCount = textView.getLineCount();

    // No layout yet, so the current display is left as it is.
    if (lineCount == 0) {
      return;
    }

    // Example: with maxCollapsedLines 3, 5 lines collapse to 3 and show the gradient and caret.
    // With 3 lines, or after a tap, all lines show and both are hidden.
    boolean shouldCollapse = !expanded && (lineCount > maxCollapsedLines);

    int maxLines = shouldCollapse ? maxCollapsedLines : Integer.MAX_VALUE;

    textView.setMaxLines(maxLines);
    gradientLayer.setVisibility(shouldCollapse ? View.VISIBLE : View.GONE);
    caret.setVisibility(shouldCollapse ? View.VISIBLE : View.GONE);
  }

  private static class SavedState extends BaseSavedState {
    boolean expanded;

    /**
     * Parcelable needs this static CREATOR to rebuild SavedState from a parcel during restore.
     */
    public static final Parcelable.Creator<SavedState> CREATOR
        = new Parcelable.Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel parcel) {
        return new SavedState(parcel);
      }

      @Override
      public SavedState[] newArray(int i) {
        return new SavedState[i];
      }
    };

    SavedState(Parcelable superState) {
      super(superState);
    }

    private SavedState(Parcel parcel) {
      super(parcel);
      // Reads back the int written last in writeToParcel, after the superclass fields, in the same
      // order: 1 means expanded.
      expanded = parcel.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
      super.writeToParcel(parcel, i);
      parcel.writeInt(expanded ? 1 : 0);
    }
  }
}
