/*
 * Fills a container with one tappable row per course, showing the course's thumbnail, title,
 * joined levels and level color. Thumbnails load asynchronously through the shared Volley
 * ImageLoader. Taps go to whichever listener is set at the time of the click.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.text.TextUtils;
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
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.network.NetworkManager;

public class CourseListView extends FrameLayout {
    public interface CourseSelectionListener {
        public void onCourseSelected(JsonCourse course);
    }

    private CourseSelectionListener listener;
    /**
     * This is found in onFinishInflate, so setCourses must not be called before inflation
     * completes.
     */
    private ViewGroup container;

    public CourseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        container = (ViewGroup)findViewById(R.id.container);
    }

    public void setListener(CourseSelectionListener listener) {
        this.listener = listener;
    }

    public void setCourses(List<JsonCourse> courses) {
        // Removes rows and requests layout, so an empty list also clears the shown rows.
        container.removeAllViews();
        for (final JsonCourse course : courses) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.view_wide_course_item, container, false);

            // Held weakly so that a pending image response does not keep a removed row's ImageView
            // alive. The callback drops the result once the view is gone.
            final WeakReference<ImageView> thumbnailRef = new WeakReference<ImageView>((ImageView)v.findViewById(R.id.thumbnail));
            if (course.getMediumImageUrl() != null) {
                NetworkManager queue = NetworkManager.getInstance(getContext());
                ImageLoader l = queue.getImageLoader();
                l.get(course.getMediumImageUrl(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        ImageView thumbnailView = thumbnailRef.get();
                        if (thumbnailView == null) {
                            return;
                        }

                        // ImageLoader can answer at once with no bitmap while the download is
                        // still pending. That case shows the centered loading placeholder, which
                        // the center-cropped image later replaces.
                        if (response.getBitmap() != null) {
                            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            thumbnailView.setImageBitmap(response.getBitmap());
                        } else {
                            thumbnailView.setScaleType(ImageView.ScaleType.CENTER);
                            thumbnailView.setImageResource(R.drawable.thumbnail_loading);
                        }
                    }

                    // Errors are ignored, so the placeholder from the immediate response stays.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
            } else {
                // The row view still references its thumbnail at this point, so the weak reference
                // cannot have been cleared.
                ImageView thumbnailView = thumbnailRef.get();
                thumbnailView.setScaleType(ImageView.ScaleType.CENTER);
                thumbnailView.setImageResource(R.drawable.thumbnail_loading);
            }

            ((TextView)v.findViewById(R.id.title)).setText(course.getTitle());
            ((TextView)v.findViewById(R.id.level)).setText(TextUtils.join(" & ", course.getLevels()));
            // The color comes from the course itself, so each row's indicator matches that
            // course's level. Example: levels [Newbie, Elementary] read "Newbie & Elementary" in
            // the label above.
            v.findViewById(R.id.level_indicator).setBackgroundColor(course.getColor(getContext()));
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is checked at click time, so one set after setCourses still
                    // receives taps, and with none set a tap does nothing.
                    if (listener != null) {
                        listener.onCourseSelected(course);
                    }
                }
            });

            container.addView(v);
        }

    }
}
