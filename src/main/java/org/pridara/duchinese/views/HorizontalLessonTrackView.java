/*
 * Shows a list of lessons as wide tiles, each with a large image, title, coloured level, lock
 * marker and optional tagline, and passes taps to a LessonClickListener. Every non-null setItems
 * call rebuilds the container found in onFinishInflate. The view counts as a read-state tracker
 * with no visible indicators: updateReadIndicators does nothing, and hasReadLesson checks each
 * stored lesson against the progress store.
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
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.network.NetworkManager;
import org.pridara.duchinese.storage.DocumentProgressStore;

/**
 * Displays a horizontal list of lessons
 */
public class HorizontalLessonTrackView extends FrameLayout implements ReadStateTracker {
    public interface LessonClickListener {
        void onLessonClicked(JsonLesson lesson);
    }
    private final DocumentProgressStore progressStore;

    private ViewGroup container;
    /**
     * Stored even when null; a null list keeps the old tiles on screen but makes hasReadLesson
     * return false.
     */
    private List<JsonLesson> items;
    private LessonClickListener clickListener;

    public HorizontalLessonTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressStore = DocumentProgressStore.getInstance(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        container = findViewById(R.id.container);
    }

    public void setItems(List<JsonLesson> lessons) {
        this.items = lessons;
        if (lessons != null) {
            addLessonViews(lessons);
        }
    }

    public void setLessonClickListener(LessonClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private void addLessonViews(List<JsonLesson> lessons) {
        // Clearing first makes repeated setItems calls replace the tiles instead of adding to
        // them.
        container.removeAllViews();
        for (JsonLesson lesson : lessons) {
            View lessonView = createLessonView(lesson);
            container.addView(lessonView);
        }
    }

    private View createLessonView(final JsonLesson lesson) {
        View itemView;
        itemView = LayoutInflater.from(getContext()).inflate(R.layout.view_wide_list_item, container, false);

        final ImageView image = (ImageView) itemView.findViewById(R.id.thumbnail);
        // Held weakly so a slow image request does not keep a removed tile alive; once it is
        // collected, responses are ignored.
        final WeakReference<ImageView> imageRef = new WeakReference<>(image);
        if (lesson.getLargeImageUrl() != null) {
            NetworkManager.getInstance(getContext()).getImageLoader().get(lesson.getLargeImageUrl(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    ImageView imageView = imageRef.get();
                    if (imageView == null) {
                        return;
                    }
                    // A null bitmap, which Volley reports at once for an uncached image, shows the
                    // loading placeholder until the real image arrives.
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
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setImageResource(R.drawable.thumbnail_loading);
        }

        itemView.findViewById(R.id.locked).setVisibility(lesson.isLocked() ? View.VISIBLE : View.GONE);

        TextView title = (TextView) itemView.findViewById(R.id.title);
        TextView level = (TextView) itemView.findViewById(R.id.level);
        title.setText(lesson.getTitle());
        level.setText(lesson.getLevel());
        level.setTextColor(lesson.getColor(getContext()));

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onLessonClicked(lesson);
                }
            }
        });

        TextView tagline = itemView.findViewById(R.id.tagline);
        // INVISIBLE keeps the tagline's space in the layout whether or not there is text to show.
        tagline.setVisibility(lesson.getTagline() == null ? View.INVISIBLE : View.VISIBLE);
        if (lesson.getTagline() != null) {
            tagline.setText(lesson.getTagline());
        }

        return itemView;
    }

    @Override
    public void updateReadIndicators() {
        // This panel doesn't have read indicators
    }

    /**
     * Checks every lesson passed to setItems, even though these tiles show no read state. A null
     * list counts as no read lesson.
     */
    @Override
    public boolean hasReadLesson() {
        if (items == null) {
            return false;
        }
        for (JsonLesson lesson : items) {
            // Returns at the first read lesson found; an empty list gives false.
            if (progressStore.isRead(lesson.getIdentifier())) {
                return true;
            }
        }
        return false;
    }
}
