/*
 * A panel for the end of a lesson, with two inflated buttons that pass clicks to one
 * FinishedLessonListener. One button asks to read the lesson again and the other toggles its
 * studied state. The view keeps the studied flag itself, and that flag decides whether the toggle
 * reports marking studied or unstudied. setLessonStudied works only after inflation, because it
 * writes to the label looked up in onFinishInflate. Clicks made while no listener is set are
 * dropped.
 */
package org.pridara.duchinese.marquee;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.pridara.duchinese.R;

public class MarqueeFinishedLessonView extends FrameLayout {
  /**
   * Starts as false, so until setLessonStudied is called the toggle reports onMarkStudied.
   */
  private boolean lessonStudied = false;
  private View readAgainButton;
  private View markStudiedButton;
  private TextView markStudiedButtonText;
  private FinishedLessonListener listener;

  public MarqueeFinishedLessonView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    readAgainButton = findViewById(R.id.read_again_button);
    readAgainButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        if (MarqueeFinishedLessonView.this.listener != null) {
          MarqueeFinishedLessonView.this.listener.onReadAgain();
        }
      }
    });
    markStudiedButton = findViewById(R.id.mark_studied_button);
    markStudiedButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        if (MarqueeFinishedLessonView.this.listener != null) {
          // The flag is not flipped here. The label and the next reported action stay the same
          // until the owner calls setLessonStudied with the new state.
          if (MarqueeFinishedLessonView.this.lessonStudied) {
            MarqueeFinishedLessonView.this.listener.onMarkUnstudied();
          } else {
            MarqueeFinishedLessonView.this.listener.onMarkStudied();
          }
        }
      }
    });
    markStudiedButtonText = (TextView) findViewById(R.id.mark_studied_button_text);
  }

  /**
   * Must run after onFinishInflate, because before that markStudiedButtonText is still null and
   * this call throws.
   */
  public void setLessonStudied(boolean finished) {
    this.lessonStudied = finished;
    markStudiedButtonText.setText(finished ? R.string.lesson_finished_button : R.string.lesson_finished_mark_studied);
  }

  public void setListener(FinishedLessonListener listener) {
    this.listener = listener;
  }

  public interface FinishedLessonListener {
    void onReadAgain();

    void onMarkStudied();

    void onMarkUnstudied();
  }
}
