/*
 * Builds a horizontal strip of course and lesson tiles inside the child container found on
 * inflation, each tile inflated from one shared item layout. setItems clears the container and
 * adds a tile per item in list order. It keeps the lesson tiles and their lessons in two parallel
 * lists, and course tiles go into neither list. refreshReadState later walks those lists by index
 * to update each lesson's read mark from the progress store without rebuilding tiles. Thumbnails
 * load asynchronously through the shared image loader, and clicks go to whichever listener is set
 * at the time of the click.
 */
package org.pridara.duchinese.views.home;

import volley.VolleyError;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import refresh.Refreshable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;

import content.ContentItem;

import api.ApiClient;

import progress.ProgressStore;

public class HorizontalLessonListView extends FrameLayout implements Refreshable {

    /**
     * Receives tile clicks: a course tile calls onCourseClick and a lesson tile calls
     * onLessonClick, each with the item the tile was built from.
     */
    public interface LessonClickListener {
        void onCourseClick(JsonCourse course);
        void onLessonClick(JsonLesson lesson);
    }

    /**
     * Holds the tiles and stays null until onFinishInflate, so setItems must not run before
     * inflation finishes.
     */
    private ViewGroup container;
    /**
     * Lessons actually shown, in tile order; index i here matches index i in itemViews.
     */
    private List<JsonLesson> lessons;
    /**
     * Lesson tiles only, parallel to lessons; course tiles are never added, which keeps the two
     * lists aligned by index.
     */
    private List<View> itemViews = new ArrayList<>();
    private LessonClickListener lessonClickListener;
    /**
     * Read only when a tile is built, so changing it affects only tiles added by a later setItems
     * call.
     */
    private boolean showNewIndicator = true;
    private final ProgressStore readingProgress;

    public HorizontalLessonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readingProgress = ProgressStore.getInstance(context);
    }

    /**
     * Adds a course tile to the container without tracking it in itemViews, so refreshReadState
     * never touches it and its read mark stays hidden.
     */
    private void addCourseItem(final JsonCourse course) {
        View child = LayoutInflater.from(getContext()).inflate(R.layout.view_horizontal_list_item, this.container, false);

        final ImageView thumbnail = (ImageView) child.findViewById(R.id.thumbnail);

        // The loader callback may arrive after the tile has been discarded; the weak reference
        // lets the image view be collected, and the callback then returns without doing anything.
        final WeakReference<ImageView> imageRef = new WeakReference<>(thumbnail);

        if (course.getMediumImageUrl() != null) {
            ImageLoader thumbnailLoader = ApiClient.getInstance(getContext()).getImageLoader();
            thumbnailLoader.get(course.getMediumImageUrl(), new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    ImageView imageView = imageRef.get();

                    if (imageView == null) {
                        return;
                    }

                    // Volley's loader first reports a cache miss with a null bitmap, so the
                    // centred placeholder shows until a second call delivers the real bitmap.
                    if (response.getBitmap() == null) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                        imageView.setImageResource(R.drawable.thumbnail_loading);
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setImageBitmap(response.getBitmap());
                    }
                }
            });
        } else {
            thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            thumbnail.setImageResource(R.drawable.thumbnail_loading);
        }

        View locked = child.findViewById(R.id.locked);
        locked.setVisibility(View.GONE);

        TextView title = (TextView) child.findViewById(R.id.title);
        title.setText(course.getTitle());

        TextView level = (TextView) child.findViewById(R.id.level);
        // Levels are joined with an ampersand, so levels A and B show as "A & B".
        level.setText( TextUtils.join( " & ", course.getLevels()) );
        level.setTextColor(course.getColor(getContext()));

        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lessonClickListener != null) {
                    lessonClickListener.onCourseClick(course);
                }
            }
        });

        View storyIcon = child.findViewById(R.id.story_icon);
        storyIcon.setVisibility(VISIBLE);

        View readMark = child.findViewById(R.id.mark_read_indicator);
        readMark.setVisibility(INVISIBLE);

        View newIndicator = child.findViewById(R.id.is_new);
        // The badge is shown only when both the view-wide flag and the item's own flag are true.
        newIndicator.setVisibility(showNewIndicator && course.isNew() ? VISIBLE : INVISIBLE);

        this.container.addView(child);

    }

    /**
     * target collects the tile so the caller can keep it aligned with its lesson list, and isRead
     * sets the read mark's initial selected state.
     */
    private void addLessonItem(final JsonLesson lesson, final List<View> target, boolean isRead) {
        View child = LayoutInflater.from(getContext()).inflate(R.layout.view_horizontal_list_item, this.container, false);


        RoundedImageView thumbnail = (RoundedImageView) child.findViewById(R.id.thumbnail);

        final WeakReference<RoundedImageView> imageRef = new WeakReference<>(thumbnail);

        if (lesson.getThumbImageUrl() != null) {
            ImageLoader thumbnailLoader = ApiClient.getInstance(getContext()).getImageLoader();
            thumbnailLoader.get(lesson.getThumbImageUrl(), new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    RoundedImageView view = imageRef.get();

                    if (view == null) {
                        return;
                    }

                    if (response.getBitmap() == null) {

                        view.setScaleType(ImageView.ScaleType.CENTER);
                        view.setImageResource(R.drawable.thumbnail_loading);
                    } else {
                        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        view.setImageBitmap(response.getBitmap());
                    }
                }
            });
        } else {
            thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            thumbnail.setImageResource(R.drawable.thumbnail_loading);
        }

        View locked = child.findViewById(R.id.locked);
        // Unlike course tiles, which always hide it, lesson tiles show the lock overlay when the
        // lesson is locked.
        locked.setVisibility(lesson.isLocked() ? VISIBLE : GONE);


        TextView title = (TextView) child.findViewById(R.id.title);
        TextView level = (TextView) child.findViewById(R.id.level);
        title.setText(lesson.getTitle());
        level.setText(lesson.getLevel());
        level.setTextColor(lesson.getColor(getContext()));

        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lessonClickListener != null) {
                    lessonClickListener.onLessonClick(lesson);
                }
            }
        });

        View readMark = child.findViewById(R.id.mark_read_indicator);
        // Lessons that belong to a multi-lesson course show the story icon and hide the read mark.
        // refreshReadState still updates the mark's selected state, but the mark stays invisible.
        if (lesson.getCourse() != null && lesson.getCourse().getType() == JsonCourse.Type.MULTI_LESSON) {
            View storyIcon = child.findViewById(R.id.story_icon);
            storyIcon.setVisibility(VISIBLE);

            readMark.setVisibility(INVISIBLE);
        } else {
            readMark.setSelected(isRead);
        }

        View newIndicator = child.findViewById(R.id.is_new);
        newIndicator.setVisibility(showNewIndicator && lesson.isNew() ? VISIBLE : INVISIBLE);

        target.add(child);
        this.container.addView(child);

    }


    @Override
    public void refreshReadState() {
        // Stops at the shorter of the two lists and does nothing when lessons is null. Because
        // setItems fills both lists together, index i pairs a tile with its own lesson.
        for (int i = 0; lessons != null && i < itemViews.size() && i != lessons.size(); i++ ) {
            JsonLesson lesson = lessons.get(i);
            View target = itemViews.get(i).findViewById(R.id.mark_read_indicator);
            // Without a progress store, every lesson counts as unread.
            boolean isRead = readingProgress != null ? readingProgress.isLessonRead(lesson.getIdentifier()) : false;
            target.setSelected(isRead);
        }

    }

    public void setItems(List<? extends ContentItem> lessonList, boolean includeReadItems) {

        // A null list forgets the tracked lessons and tiles and returns before the container is
        // touched.
        if (lessonList == null) {
            this.lessons = null;
            this.itemViews = new ArrayList<>();
            return;
        }

        List<JsonLesson> tempLessons = new ArrayList<>(lessonList.size());

        // Old tiles are removed first, so each call replaces the strip rather than appending to
        // it.
        this.container.removeAllViews();

        List<View> views = new ArrayList<>();
        for (ContentItem item : lessonList) {

            if (item instanceof JsonLesson) {
                JsonLesson lesson = (JsonLesson) item;
                boolean isRead = readingProgress != null ? readingProgress.isLessonRead(lesson.getIdentifier()) : false;
                // Read lessons are skipped when the flag is set
                if (!isRead || !includeReadItems) {
                    addLessonItem(lesson, views, isRead);
                    tempLessons.add(lesson);
                }
            } else  if (item instanceof JsonCourse) {
                addCourseItem((JsonCourse) item);
            }
        }

        // Both lists are assigned together after the loop, so the index pairing used by
        // refreshReadState holds.
        this.itemViews = views;
        this.lessons = tempLessons;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.container = (ViewGroup) findViewById(R.id.container);
    }

    public void setLessonClickListener(LessonClickListener lessonClickListener) {
        this.lessonClickListener = lessonClickListener;
    }

    public void setShowNewIndicator(boolean showNewIndicator) {
        this.showNewIndicator = showNewIndicator;
    }
}
