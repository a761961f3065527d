/*
 * Shows a finished lesson's reading summary with a title, subtitle, word count and words button.
 * After inflation it looks up its child views by id and forwards clicks on the words button to a
 * WordsButtonListener. The text and count setters use these looked-up views, so they work only
 * after onFinishInflate has run.
 */
package org.pridara.duchinese.views.lesson;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.pridara.duchinese.R;

public final class FinishedLessonReadingExtraView extends LinearLayout {
  public static final Companion Companion = new Companion();

  private TextView readingCountText;
  private TextView plusSignText;
  private TextView titleText;
  private TextView subtitleText;
  private View wordsButton;

  private WordsButtonListener listener;

  public interface WordsButtonListener {
    void onWordsButtonClicked(FinishedLessonReadingExtraView view);
  }

  public static final class Companion {
    private Companion() {}
  }

  public FinishedLessonReadingExtraView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    readingCountText = findViewById(R.id.word_count);
    plusSignText = findViewById(R.id.plus_sign);
    titleText = findViewById(R.id.title_text);
    subtitleText = findViewById(R.id.subtitle_text);
    wordsButton = findViewById(R.id.words_button);
    // Clicks are ignored until a listener is set, and the listener receives this whole view rather
    // than the button.
    wordsButton.setOnClickListener(view -> {
      if (listener != null) listener.onWordsButtonClicked(FinishedLessonReadingExtraView.this);
    });
  }

  /**
   * Despite the name, this only sets the words-button callback and does not change the click
   * listener of the view itself.
   */
  public void setOnClickListener(WordsButtonListener listener) {
    this.listener = listener;
  }

  public void setSubtitle(int resource) {
    subtitleText.setText(getContext().getString(resource));
  }

  public void setTitle(int resource) {
    titleText.setText(getContext().getString(resource));
  }

  /**
   * A negative count shows "-" and makes the plus sign INVISIBLE, so it keeps its space in the
   * layout; a count of 0 shows "0" with the plus sign.
   */
  public void setWordsCount(int count) {
    if (count >= 0) {
      readingCountText.setText(String.valueOf(count));
      plusSignText.setVisibility(VISIBLE);
    } else {
      readingCountText.setText("-");
      plusSignText.setVisibility(INVISIBLE);
    }
  }

  /**
   * The argument is a color resource id, resolved against the current context and applied to both
   * the count and the plus sign.
   */
  public void setWordsCountColor(int color) {
    int value = ContextCompat.getColor(getContext(), color);
    plusSignText.setTextColor(value);
    readingCountText.setTextColor(value);
  }
}
