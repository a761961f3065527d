/*
 * A bar that summarises the current lesson filter held by UserManager and tells its listener when
 * the filter button is tapped. refreshText reads the stored levels and hide-studied flag. It
 * writes a short summary into the title and, once a message view is attached, a full sentence into
 * that view. It runs after inflation and again whenever setMessageView is called. getCurrentState
 * gives a compact string form of the same settings.
 */
package org.pridara.duchinese.ui.views.lesson;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.CoreWord.Level;
import org.pridara.duchinese.models.UserManager;

import app.content2.TextCaseKt;

public class LessonFilterView extends LinearLayout {

  public interface LessonFilterListener {
    void onConfigureClick();
  }

  private TextView titleView, messageView;
  private LessonFilterListener listener;

  public LessonFilterView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Null levels give a null summary. Otherwise "Not studied" leads when studied lessons are
   * hidden, followed by the level titles, all joined by ", ".
   */
  private String buildSummary(List<String> levels, boolean onlyUnread) {
    if (levels == null) return null;

    List<String> parts = new ArrayList<>();
    if (onlyUnread) {
      parts.add(0, "Not studied");
    }

    // Levels go through Level.toKeys, then Level.parseAll and Level.toTitles, before display.
    List<String> sortedLevels = sortLevels(normalizeLevels(levels));
    parts.addAll(sortedLevels);
    return TextUtils.join(", ", parts);
  }

  private String buildMessage(List<String> levels, boolean onlyUnread) {
    // Here both null and empty mean no level filter, unlike buildSummary, which treats only null
    // separately.
    if (levels == null || levels.size() == 0) {
      if (onlyUnread) {
        return "Showing all not studied lessons.";
      }
      return "Showing all lessons.\nUse the filter above to only show lessons of a certain level or hide studied lessons.";
    }

    StringBuilder message = new StringBuilder("Showing ");
    if (onlyUnread) {
      message.append("not studied ");
    }

    List<String> normalized = sortLevels(normalizeLevels(levels));
    int count = normalized.size();
    // For titles A, B and C, the loop adds nothing before A, ", " before B and " and " before C,
    // giving "Showing A, B and C lessons." before lowercasing. Two titles give "A and B"; a single
    // title stands alone.
    for(int i=0; i < normalized.size(); i++) {
      String level = normalized.get(i);
      if (i == count - 1 && count > 1) {
        message.append(" and ");
      } else if (i != 0) {
        message.append(", ");
      }

      level = TextCaseKt.lowerCaseWordsExceptRoman(level);
      message.append(level);
    }

    message.append(" lessons.");
    return message.toString();
  }

  private List<String> normalizeLevels(List<String> levels) {
    return Level.toKeys(levels);
  }

  private List<String> sortLevels(List<String> levels) {
    List<Level> levelConstants = Level.parseAll(levels);
    return Level.toTitles(levelConstants);
  }

  public void refreshText() {
    UserManager userManager = UserManager.getInstance(getContext());
    // Without a UserManager the texts are left as they were.
    if (userManager == null) return;

    List<String> levels = userManager.getFilterLevels();
    boolean onlyUnread = userManager.isFilterHideStudied();

    titleView.setText(buildSummary(levels, onlyUnread));
    // The message view is optional and is present only after setMessageView.
    if (messageView != null) {
      messageView.setText(buildMessage(levels, onlyUnread));
    }
  }

  public String getCurrentState() {
    StringBuilder state = new StringBuilder();

    UserManager userManager = UserManager.getInstance(getContext());
    if (userManager != null) {
      if (userManager.getFilterLevels() != null) {
        // Level keys are joined by "|", then "|HS" is added when studied lessons are hidden. For
        // example, keys a and b with hiding on give "a|b|HS"; with no UserManager the result is
        // empty.
        state.append(TextUtils.join("|",
            normalizeLevels(userManager.getFilterLevels()))
        );
      }

      if (userManager.isFilterHideStudied()) {
        state.append("|HS");
      }
    }

    return state.toString();
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    findViewById(R.id.filter_button).setOnClickListener(new OnClickListener() {
      @Override public void onClick(View view) {
        // Reads the listener at click time, so a listener set after inflation still receives the
        // click.
        LessonFilterListener listener = LessonFilterView.getListener(LessonFilterView.this);
        if (listener != null) {
          listener.onConfigureClick();
        }
      }
    });
    // Must be assigned before refreshText, which writes to it.
    titleView = findViewById(R.id.tv_filter_summary);
    refreshText();
  }

  public void setListener(LessonFilterListener listener) {
    this.listener = listener;
  }

  static LessonFilterListener getListener(LessonFilterView lessonFilterView) {
    return lessonFilterView.listener;
  }

  public void setMessageView(TextView messageView) {
    this.messageView = messageView;
    // Refreshes so the newly attached view shows its message at once.
    refreshText();
  }
}
