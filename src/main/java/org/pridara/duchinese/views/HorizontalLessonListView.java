/*
 * Builds a horizontal row of tiles from a mixed catalog list, with one tile inflated per lesson or
 * course and added to the container that onFinishInflate looks up, so inflation must finish before
 * setLessons is called. setLessons rebuilds the row and records lesson tiles in lessonViews and
 * their lessons in lessons at matching indexes; course tiles go only into the container.
 * Thumbnails load asynchronously through the shared image loader, which holds each image view
 * weakly. updateReadIndicators and hasReadLesson check the progress store against the current
 * lessons list, so they only see what the last setLessons call kept.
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
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.data.CatalogItem;
import org.pridara.duchinese.network.NetworkManager;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.storage.DocumentProgressStore;

/**
 * Displays lessons and courses in a horizontal list.
 */
public class HorizontalLessonListView extends FrameLayout implements ReadStateTracker {

    /**
     * Tap callback, with one method per kind of tile; it is looked up when the tap happens, so it
     * can be set before or after the tiles are built.
     */
    public interface CourseLessonClickListener {
        void onLessonClicked(JsonLesson lesson);

        void onCourseClicked(JsonCourse course);
    }

    /**
     * Read-state source, fetched once in the constructor and consulted both while building tiles
     * and later when refreshing them.
     */
    private final DocumentProgressStore progressStore;
    private ViewGroup container;
    /**
     * Holds lesson tiles only, in the same order as lessons, so index i in both lists refers to
     * the same lesson; course tiles are never added here.
     */
    private List<View> lessonViews = new ArrayList<>();
    /**
     * Null until setLessons gets a non-null list; read lessons skipped by hideRead are left out.
     */
    private List<JsonLesson> lessons;
    private CourseLessonClickListener clickListener;

    /**
     * Read only while tiles are built, so changing it affects tiles from the next setLessons call
     * onward.
     */
    private boolean showNewIndicator = true;

    public HorizontalLessonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressStore = DocumentProgressStore.getInstance(context);
    }

    @Override
    public void updateReadIndicators() {
        for (int i = 0; i < lessonViews.size(); i++) {
            // Stops early when lessons is null (for example after setLessons(null), which keeps
            // the old tiles) or shorter than the tile list, so get(i) never goes past the end.
            if (lessons == null || i == lessons.size()) {
                break;
            }
            JsonLesson lesson = lessons.get(i);

            View lessonView = lessonViews.get(i);
            View indicator = lessonView.findViewById(R.id.mark_read_indicator);
            // Selected marks the lesson as read; tiles of multi-lesson courses are updated too,
            // but their indicator stays invisible.
            indicator.setSelected(progressStore != null && progressStore.isRead(lesson.getIdentifier()));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setLessons and the add methods write into this container, so it must be found here
        // before any items are set.
        container = findViewById(R.id.container);
    }

    public void setLessonClickListener(CourseLessonClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setShowNewIndicator(boolean showNewIndicator) {
        this.showNewIndicator = showNewIndicator;
    }

    public void setLessons(List<? extends CatalogItem> items, boolean hideRead) {
        // A null list clears lessons but leaves the existing tiles and lessonViews on screen.
        if (items == null) {
            lessons = null;
            return;
        }

        lessons = new ArrayList<>(items.size());
        // Clears and requests layout, so the view updates even when no tile is added.
        container.removeAllViews();
        // Lesson tiles are collected in a fresh list and swapped in at the end, replacing the
        // previous tile list.
        ArrayList<View> views = new ArrayList<>();
        for (CatalogItem item : items) {
            if (item instanceof JsonLesson) {
                JsonLesson lesson = (JsonLesson) item;
                boolean isRead = progressStore != null && progressStore.isRead(lesson.getIdentifier());
                // Example: three lessons with the second one read and hideRead true give two
                // tiles, and lessons holds the first and third at indexes 0 and 1.
                if (isRead && hideRead ) {
                    continue;
                }
                addLessonView(lesson, views, isRead);
                lessons.add(lesson);
            } else if (item instanceof JsonCourse) {
                addCourseView((JsonCourse) item);
            }
        }
        lessonViews = views;
    }

    /**
     * Inflates a course tile, fills in its image, title, levels and tap handling, and adds it to
     * the container.
     */
    private void addCourseView(JsonCourse course) {
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.view_horizontal_list_item, container, false);

        final ImageView image = (ImageView) itemView.findViewById(R.id.thumbnail);
        // The weak reference means a pending image request does not keep the tile alive; if the
        // view has been collected, the response is dropped.
        final WeakReference<ImageView> imageRef = new WeakReference<>(image);
        if (course.getMediumImageUrl() != null) {
            NetworkManager.getInstance(getContext()).getImageLoader().get(course.getMediumImageUrl(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    ImageView imageView = imageRef.get();
                    if (imageView == null) {
                        return;
                    }
                    // Volley calls onResponse at once with a null bitmap when the image is not
                    // cached, so the loading placeholder shows until the real bitmap arrives.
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

        // Course tiles never show the lock.
        itemView.findViewById(R.id.locked).setVisibility(View.GONE);

        TextView title = (TextView) itemView.findViewById(R.id.title);
        title.setText(course.getTitle());

        TextView level = (TextView) itemView.findViewById(R.id.level);
        // Levels are joined with an ampersand, for example ["newbie", "elementary"] becomes
        // "newbie & elementary".
        level.setText(TextUtils.join(" & ", course.getLevels()));
        level.setTextColor(course.getColor(getContext()));

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onCourseClicked(course);
                }
            }
        });

        itemView.findViewById(R.id.story_icon).setVisibility(View.VISIBLE);
        // Course tiles show the story icon and hide the read mark, keeping its space with
        // INVISIBLE.
        itemView.findViewById(R.id.mark_read_indicator).setVisibility(View.INVISIBLE);
        itemView.findViewById(R.id.is_new).setVisibility(showNewIndicator && course.isNew() ? View.VISIBLE : View.INVISIBLE);

        container.addView(itemView);
    }

    /**
     * Builds one lesson tile, records it in views so it lines up with lessons, and adds it to the
     * container.
     */
    private void addLessonView(final JsonLesson lesson, List<View> views, boolean isRead) {
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.view_horizontal_list_item, container, false);

        final RoundedImageView image = (RoundedImageView) itemView.findViewById(R.id.thumbnail);
        final WeakReference<RoundedImageView> imageRef = new WeakReference<>(image);
        if (lesson.getThumbImageUrl() != null) {
            NetworkManager.getInstance(getContext()).getImageLoader().get(lesson.getThumbImageUrl(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    RoundedImageView imageView = imageRef.get();
                    if (imageView == null) {
                        return;
                    }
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

        // Locked lessons show the lock marker; otherwise it is removed from the layout.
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

        View markRead = itemView.findViewById(R.id.mark_read_indicator);
        // Lessons that belong to a multi-lesson course show the story icon instead of a read mark;
        // all other lessons show the read state known when the tile was built.
        if (lesson.getCourse() != null && lesson.getCourse().getType() == JsonCourse.Type.MULTI_LESSON) {
            itemView.findViewById(R.id.story_icon).setVisibility(View.VISIBLE);
            markRead.setVisibility(View.INVISIBLE);
        } else {
            markRead.setSelected(isRead);
        }

        itemView.findViewById(R.id.is_new).setVisibility(showNewIndicator && lesson.isNew() ? View.VISIBLE : View.INVISIBLE);

        // Adding to views here, just before the caller adds to lessons, keeps the two lists at
        // matching indexes.
        views.add(itemView);
        container.addView(itemView);
    }

    @Override
    public boolean hasReadLesson() {
        // Only lessons that currently have a tile are checked. After setLessons(items, true),
        // lessons that were already read are excluded, so this stays false until one is read
        // later. A null list counts as no read lesson.
        if (lessons == null) {
            return false;
        }
        for (JsonLesson lesson : lessons) {
            if (progressStore.isRead(lesson.getIdentifier())) {
                return true;
            }
        }
        return false;
    }
}
