/*
 * Shows the next two uncompleted lessons of a course as wide tappable items, reading completion
 * from DocumentProgressStore. setItems stores the list and renders it. refresh works out which
 * lessons would show now and rebuilds the views only when their ids differ from the last render.
 * Thumbnails load through the shared Volley ImageLoader and reach their view through a weak
 * reference. As a ReadStateTracker, the view lets its host re-check progress and ask whether any
 * lesson is done.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.network.NetworkManager;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.storage.DocumentProgressStore;

public class HorizontalCourseTrackView extends FrameLayout implements ReadStateTracker {

  public interface LessonClickListener {
    void onLessonClick(JsonLesson lesson);
  }

  private ViewGroup container;
  private List<JsonLesson> lessons;
  private LessonClickListener lessonClickListener;

  /**
   * Ids of the lessons in the last render, in display order; refresh compares against this.
   */
  private List<String> renderedLessonIds;
  private final DocumentProgressStore progressStorage;

  public HorizontalCourseTrackView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The store is fetched once and queried on every render, refresh and completion check.
    progressStorage = DocumentProgressStore.getInstance(context);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // setItems must not run before this, because renderLessons adds views to container.
    container = (ViewGroup) findViewById(R.id.container);
  }

  public void setItems(List<JsonLesson> lessons) {
    // A null list is stored but renders nothing, so the views already shown stay on screen.
    this.lessons = lessons;

    if (lessons != null) {
      renderLessons();
    }
  }

  public void setLessonClickListener(LessonClickListener lessonClickListener) {
    this.lessonClickListener = lessonClickListener;
  }

  @Override
  public boolean hasCompletedLesson() {
    // A null list from setItems counts as no completed lesson. refresh() likewise does nothing
    // for a null list.
    if (lessons == null) {
      return false;
    }
    for (JsonLesson lesson : lessons) {
      if (progressStorage.isCompleted(lesson.getIdentifier())) {
        return true;
      }
    }

    return false;
  }

  private void renderLessons() {
    if (lessons == null) {
      return;
    }

    // Old items are cleared first, so a re-render never stacks new items under stale ones.
    container.removeAllViews();
    List<JsonLesson> lessonsToDisplay = getLessonsToDisplay();
    List<String> renderedIds = new ArrayList<String>(lessonsToDisplay.size());
    for (JsonLesson lesson : lessonsToDisplay) {
      View lessonView = createLessonView(lesson);
      container.addView(lessonView);
      renderedIds.add(lesson.getIdentifier());
    }
    // Recorded only after every view has been added, so refresh compares against what is actually
    // shown.
    renderedLessonIds = renderedIds;
  }

  // The first two lessons that are not yet completed
  private List<JsonLesson> getLessonsToDisplay() {
    // With lessons A (done), B, C and D, this returns B and C. If every lesson is done, it returns
    // an empty list and the track shows no items.
    List<JsonLesson> lessonsToDisplay = new ArrayList<JsonLesson>();
    for (JsonLesson lesson : lessons) {
      if (progressStorage.isCompleted(lesson.getIdentifier())) {
        continue;
      }
      lessonsToDisplay.add(lesson);
      if (lessonsToDisplay.size() == 2) {
        break;
      }
    }
    return lessonsToDisplay;
  }

  private View createLessonView(final JsonLesson lesson) {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    // The container supplies the layout params, and attachToRoot is false because renderLessons
    // adds the view itself.
    View lessonView = inflater.inflate(R.layout.view_wide_list_item, container, false);

    final ImageView thumbnailView = (ImageView) lessonView.findViewById(R.id.thumbnail);
    // A weak reference, so a pending image request does not keep a discarded item view alive; a
    // reply that arrives after collection is dropped.
    final WeakReference<ImageView> thumbnail = new WeakReference<ImageView>(thumbnailView);
    if (lesson.getLargeImageUrl() != null) {
      NetworkManager.getInstance(getContext()).getImageLoader().get(lesson.getLargeImageUrl(), new ImageLoader.ImageListener() {
        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
          ImageView imageView = thumbnail.get();
          if (imageView == null) {
            return;
          }

          // Volley can answer at once with no bitmap when the image is not cached. The placeholder
          // shows until a later response brings the image.
          if (response.getBitmap() == null) {
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.thumbnail_loading);
          } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(response.getBitmap());
          }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
      });
    } else {
      thumbnailView.setScaleType(ImageView.ScaleType.CENTER);
      thumbnailView.setImageResource(R.drawable.thumbnail_loading);
    }

    lessonView.findViewById(R.id.locked).setVisibility(lesson.isLocked() ? View.VISIBLE : View.GONE);

    TextView titleView = (TextView) lessonView.findViewById(R.id.title);
    TextView levelView = (TextView) lessonView.findViewById(R.id.level);

    titleView.setText(lesson.getTitle());
    levelView.setText(lesson.getLevel());
    levelView.setTextColor(lesson.getColor(getContext()));

    lessonView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (lessonClickListener != null) {
          lessonClickListener.onLessonClick(lesson);
        }
      }
    });

    TextView taglineView = (TextView) lessonView.findViewById(R.id.tagline);
    // INVISIBLE rather than GONE keeps the tagline's space, so items with and without a tagline
    // line up.
    taglineView.setVisibility(lesson.getTagline() == null ? View.INVISIBLE : View.VISIBLE);
    if (lesson.getTagline() != null) {
      taglineView.setText(lesson.getTagline());
    }

    return lessonView;
  }

  @Override
  public void refresh() {
    if (lessons == null) {
      return;
    }
    List<JsonLesson> lessonsToDisplay = getLessonsToDisplay();
    List<String> renderedIds = new ArrayList<String>(lessonsToDisplay.size());
    for (JsonLesson lesson : lessonsToDisplay) {
      renderedIds.add(lesson.getIdentifier());
    }
    // List.equals compares ids in order. For example, if [B, C] is shown and B gets completed, the
    // new [C, D] differs and the track re-renders; an unchanged list causes no view work.
    if (!renderedIds.equals(renderedLessonIds)) {
      renderLessons();
    }
  }
}
