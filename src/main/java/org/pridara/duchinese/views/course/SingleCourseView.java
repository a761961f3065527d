/*
 * Shows the first course of a list in this layout's own thumbnail, title and level views, and
 * reports taps on the whole view to a listener. The large image is loaded through the shared image
 * loader. The current load is kept, so a later setCourse cancels it before starting another.
 * Levels are formatted by LevelFormatter, and an empty list leaves the view as it was.
 */
package org.pridara.duchinese.views.course;

import a5.u_2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.JsonCourse;

import api.ApiClient;

import util.LevelFormatter;

public class SingleCourseView extends LinearLayout {
  private OnCourseClickListener listener;
  /**
   * The load for the course shown now, cancelled at the next setCourse so a late response for an
   * old course cannot overwrite the new image.
   */
  private ImageLoader.ImageContainer imageRequest;

  public SingleCourseView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setCourse(List<JsonCourse> courses) {
    // An empty list keeps the previous course, image and click listener.
    if (courses.size() == 0) return;

    final JsonCourse course = courses.get(0);

    // The views are looked up on each call, so the layout must contain thumbnail, title and level
    // children.
    ImageView imageView = (ImageView)findViewById(R.id.thumbnail);
    final WeakReference<ImageView> thumbnailRef = new WeakReference<>(imageView);

    if (imageRequest != null) {
      imageRequest.cancelRequest();
      imageRequest = null;
    }

    if (course.getLargeImageUrl() != null) {
      ImageLoader imageLoader = ApiClient.getInstance(getContext()).getImageLoader();

      imageRequest = imageLoader.get(course.getLargeImageUrl(), new ImageLoader.ImageListener() {
        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
          ImageView imageView = thumbnailRef.get();

          // The weak reference lets a response after the view is discarded do nothing.
          if (imageView == null) return;

          // A null bitmap, as in the immediate response before loading ends, shows the centred
          // placeholder. A loaded bitmap is centre-cropped.
          if (response.getBitmap() == null) {
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.thumbnail_loading);
          } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Bitmap bitmap = response.getBitmap();
            imageView.setImageBitmap(bitmap);
          }
        }

        @Override
        public void onErrorResponse(u_2 error) {

        }
      });
    } else {
      // With no large image URL the placeholder is shown. Any earlier load was already cancelled
      // above, so it cannot replace this placeholder.
      imageView.setScaleType(ImageView.ScaleType.CENTER);
      imageView.setImageResource(R.drawable.thumbnail_loading);
    }


    TextView title = (TextView)findViewById(R.id.title);
    title.setText(course.getTitle());

    TextView level = (TextView)findViewById(R.id.level);
    String levelText = LevelFormatter.format(getContext(), course.getLevels());
    level.setText(levelText);

    // The click listener is replaced on each call, so a tap reports the course set most recently.
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onCourseClick(course);
        }
      }
    });
  }

  public void setListener(OnCourseClickListener listener) {
    this.listener = listener;
  }

  public interface OnCourseClickListener {
    void onCourseClick(JsonCourse course);
  }
}
