/*
 * Shows the first course of a list as a single tappable card: its large image, loaded through the
 * shared Volley image loader, its title and its formatted levels. Each bind cancels the image
 * request from the previous bind, and taps go to the CourseClickListener set on the view.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.network.NetworkManager;
import org.pridara.duchinese.util.CourseFormatter;
import org.pridara.duchinese.models.json.JsonCourse;

public class SingleCourseView extends LinearLayout {
    private CourseClickListener listener;
    /**
     * The image load from the last bind. It is cancelled before a new one starts, so a slower
     * earlier response can't replace the newer image.
     */
    private ImageLoader.ImageContainer imageRequest;

    public SingleCourseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(CourseClickListener listener) {
        this.listener = listener;
    }

    public void bindCourse(List<JsonCourse> courses) {
        // An empty list leaves the view showing whatever was bound before. Otherwise only the
        // first course is used.
        if (courses.size() == 0) {
            return;
        }

        final JsonCourse course = courses.get(0);
        ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
        // Held weakly so a pending response doesn't keep the image view alive; once the reference
        // is cleared the response does nothing.
        final WeakReference<ImageView> thumbnailRef = new WeakReference<>(thumbnail);

        if (imageRequest != null) {
            imageRequest.cancelRequest();
            imageRequest = null;
        }

        if (course.getLargeImageUrl() != null) {
            imageRequest = NetworkManager.getInstance(getContext()).getImageLoader()
                    .get(course.getLargeImageUrl(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    ImageView view = thumbnailRef.get();

                    if (view == null) {
                        return;
                    }

                    // Volley may answer first with no bitmap, as on an immediate cache miss; the
                    // placeholder stays until the bitmap arrives.
                    if (response.getBitmap() == null) {
                        view.setScaleType(ImageView.ScaleType.CENTER);
                        view.setImageResource(R.drawable.thumbnail_loading);
                    } else {
                        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        view.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        } else {
            // Without an image URL no request is made, and the placeholder is shown.
            thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            thumbnail.setImageResource(R.drawable.thumbnail_loading);
        }

        ((TextView) findViewById(R.id.title)).setText(course.getTitle());
        ((TextView) findViewById(R.id.level)).setText(CourseFormatter.formatLevels(getContext(),
                course.getLevels()));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time and may be null; taps then do nothing.
                if (listener != null) {
                    listener.onCourseClick(course);
                }
            }
        });
    }

    public interface CourseClickListener {
        void onCourseClick(JsonCourse course);
    }
}
