/*
 * Fills a container child with one wide row per course and reports row taps to a listener. Each
 * row shows a thumbnail loaded through the shared image loader, the title, the levels joined with
 * " & ", and an indicator in the course colour. Every setCourses call removes all rows and
 * rebuilds them from the list. The container is found in onFinishInflate, so setCourses works only
 * after the view is inflated from a layout that has an R.id.container child.
 */
package org.pridara.duchinese.views.course;

import a5.u_2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.JsonCourse;

import api.ApiClient;

public class CourseListView extends FrameLayout {
  /**
   * Null until onFinishInflate runs.
   */
  private ViewGroup container;
  private OnCourseClickListener listener;

  public CourseListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setCourses(List<JsonCourse> courses) {
    // removeAllViews requests layout and invalidation, so an empty list also clears the screen.
    container.removeAllViews();

    for (final JsonCourse course : courses) {
      // attachToRoot is false; the row is added to the container only at the end of the loop body.
      final View item = LayoutInflater.from(getContext()).inflate(R.layout.view_wide_course_item, container, false);

      ImageView imageView = (ImageView)item.findViewById(R.id.thumbnail);
      // The image callback holds the thumbnail weakly, so a pending load does not keep a discarded
      // row alive. If the view is gone, the callback returns early.
      final WeakReference<ImageView> thumbnailRef = new WeakReference<>(imageView);

      if (course.getMediumImageUrl() != null) {
        ImageLoader imageLoader = ApiClient.getInstance(getContext()).getImageLoader();

        imageLoader.get(course.getMediumImageUrl(), new ImageLoader.ImageListener() {
          @Override
          public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
            ImageView imageView = thumbnailRef.get();

            if (imageView == null) return;

            // A null bitmap, as in Volley's immediate response before the image is loaded, shows
            // the centred loading placeholder. A loaded bitmap is centre-cropped.
            if (response.getBitmap() == null) {
              imageView.setScaleType(ImageView.ScaleType.CENTER);
              imageView.setImageResource(R.drawable.thumbnail_loading);
            } else {
              imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

              Bitmap bitmap = response.getBitmap();
              imageView.setImageBitmap(bitmap);
            }
          }

          // Errors change nothing, so the row keeps the placeholder set by the immediate response.
          @Override
          public void onErrorResponse(u_2 error) {

          }
        });
      } else {
        // Courses without a medium image URL show the loading placeholder.
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.thumbnail_loading);
      }


      TextView title = (TextView)item.findViewById(R.id.title);
      title.setText(course.getTitle());

      TextView level = (TextView)item.findViewById(R.id.level);
      // For example, levels {"1", "2"} become "1 & 2", and a single level shows on its own.
      String levelText = TextUtils.join(" & ", course.getLevels());
      level.setText(levelText);

      View levelIndicator = item.findViewById(R.id.level_indicator);
      levelIndicator.setBackgroundColor(course.getColor(getContext()));

      item.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // The listener is read at tap time, so it can be set after the rows are built.
          if (listener != null) {
            listener.onCourseClick(course);
          }
        }
      });

      container.addView(item);
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    container = (ViewGroup)findViewById(R.id.container);
  }

  public void setListener(OnCourseClickListener listener) {
    this.listener = listener;
  }

  public interface OnCourseClickListener {
    void onCourseClick(JsonCourse course);
  }
}
