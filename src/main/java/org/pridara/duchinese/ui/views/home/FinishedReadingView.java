/*
 * A home screen card for a finished reading, showing either a course or a single lesson with its
 * thumbnail, title and level. onFinishInflate looks up the child views and wires the clicks. bind
 * fills the views from the given lesson and course. setHasUnreadLessons shows or hides the prompt
 * to read the remaining chapters or lessons. Clicks go to the listener set by setListener, which
 * must be set before the user can tap.
 */
package org.pridara.duchinese.ui.views.home;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import util.ImageLoader;
import util.LevelFormatter;

import app.content2.MediaCache;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;

public class FinishedReadingView extends ConstraintLayout {
    private ImageView thumbnail;
    private TextView titleView;
    private TextView chapterCountView;
    private TextView levelView;
    /**
     * The level text colors as inflated. They are restored for courses after a lesson has tinted
     * the level view with its own color.
     */
    private ColorStateList defaultLevelColors;
    private TextView unfinishedChaptersView;
    private TextView readUnfinishedButton;

    private JsonLesson lesson;
    private JsonCourse course;
    FinishedReadingListener listener;

    /**
     * Adds a read-unfinished callback to the course and lesson click callbacks of
     * ContinueStudyingListener.
     */
    public interface FinishedReadingListener extends ContinueStudyingView.ContinueStudyingListener {
        void onReadUnfinished(JsonCourse course);
    }

    public FinishedReadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FinishedReadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        thumbnail = findViewById(R.id.thumbnail);
        levelView = findViewById(R.id.level);
        defaultLevelColors = levelView.getTextColors();
        titleView = findViewById(R.id.title);
        chapterCountView = findViewById(R.id.chapter_count);
        unfinishedChaptersView = findViewById(R.id.unfinished_chapters_description);
        readUnfinishedButton = findViewById(R.id.button_read_unfinished);

        readUnfinishedButton.setOnClickListener(this::onReadUnfinishedClicked);
        findViewById(R.id.lesson_box).setOnClickListener(this::onLessonBoxClicked);
    }

    private void onReadUnfinishedClicked(View view) {
        // Passes the course as bound, which is null when only a lesson was bound.
        listener.onReadUnfinished(course);
    }

    private void onLessonBoxClicked(View view) {
        // A bound course takes precedence over the lesson. With neither bound, the click does
        // nothing.
        if (course != null) {
            listener.onCourseClicked(course);
        }
        else if (lesson != null){
            listener.onLessonClicked(lesson);
        }
    }

    public void setHasUnreadLessons(boolean hasUnread) {
        unfinishedChaptersView.setVisibility(hasUnread ? VISIBLE : GONE);
        readUnfinishedButton.setVisibility(hasUnread ? VISIBLE : GONE);

        // This branch reads the course type, so a course must be bound before true is passed.
        if (hasUnread) {
            // Multi-lesson courses are worded as chapters; every other course type is worded as
            // lessons.
            if (course.getType() == JsonCourse.Type.MULTI_LESSON) {
                unfinishedChaptersView.setText(R.string.text_finished_reading_read_unfinished_chapters);
                readUnfinishedButton.setText(R.string.button_finished_reading_read_unfinished_chapters);
            } else {
                unfinishedChaptersView.setText(R.string.text_finished_reading_read_unfinished_lessons);
                readUnfinishedButton.setText(R.string.button_finished_reading_read_unfinished_lessons);
            }
        }
    }

    public void bind(JsonLesson lesson, JsonCourse course) {
        this.lesson = lesson;
        this.course = course;

        Resources res = getResources();
        MediaCache thumbnailLoader = MediaCache.getInstance(getContext());
        String thumbnailUrl;
        Bitmap thumbnailBitmap = null;
        String title;
        String levels;

        // A non-null course decides the whole display. The lesson is used only when course is
        // null, and it must then be non-null.
        if (course != null) {
            // Placeholders count toward the total, so 8 lessons and 2 placeholders show as 10
            // chapters or lessons.
            int nlessons = course.getLessonCount() + course.getPlaceholderCount();
            thumbnailUrl = course.getLargeImageUrl();
            title = course.getTitle();
            levels = LevelFormatter.format(getContext(), course.getLevels());
            levelView.setTextColor(defaultLevelColors);

            chapterCountView.setVisibility(VISIBLE);
            if (course.getType() == JsonCourse.Type.MULTI_LESSON) {
                // Only multi-lesson courses try the media cache; other course types load from the
                // large image URL.
                thumbnailBitmap = thumbnailLoader.getBitmap(course.getIdentifier());
                chapterCountView.setText(res.getString(R.string.text_finished_reading_n_chapters, nlessons));
            } else {
                chapterCountView.setText(res.getString(R.string.text_finished_reading_n_lessons, nlessons));
            }
        } else {
            thumbnailUrl = lesson.getLargeImageUrl();
            thumbnailBitmap = thumbnailLoader.getDocumentBitmap(lesson.getIdentifier());
            title = lesson.getTitle();
            levels = lesson.getLevel();

            levelView.setTextColor(lesson.getColor(getContext()));
            chapterCountView.setVisibility(GONE);
        }

        titleView.setText(title);
        levelView.setText(levels);

        // A cached bitmap is shown center-cropped; otherwise ImageLoader fetches the image from
        // the URL.
        if (thumbnailBitmap != null) {
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setImageBitmap(thumbnailBitmap);
        } else {
            ImageLoader.load(thumbnail, thumbnailUrl);
        }
    }

    public void setListener(FinishedReadingListener listener) {
        this.listener = listener;
    }
}
