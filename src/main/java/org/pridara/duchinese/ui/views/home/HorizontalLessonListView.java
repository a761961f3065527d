/*
 * A frame meant to hold a horizontal row of lesson views. The constructor fetches the ReadStore
 * instance for its context, and onFinishInflate finds the lesson container among the inflated
 * children. A flag, on by default, records whether a new indicator should be shown.
 */
package org.pridara.duchinese.ui.views.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import app.cache.ReadStore;

import org.pridara.duchinese.R;

public class HorizontalLessonListView extends FrameLayout {

  /**
   * Starts empty and is kept per instance.
   */
  private List<View> lessonViews = new ArrayList<>();
  private ViewGroup lessonContainer;
  private final ReadStore repository;

  private boolean showNewIndicator = true;

  public interface LessonListListener {
  }

  public HorizontalLessonListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    repository = ReadStore.getInstance(context);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    // Null until inflation has finished.
    lessonContainer = findViewById(R.id.lesson_container);
  }

  public void setShowNewIndicator(boolean show) {
    showNewIndicator = show;
  }

  public void setLessonClickListener(LessonListListener listener) {
  }
}
