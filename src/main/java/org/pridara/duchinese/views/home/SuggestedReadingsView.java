/*
 * Shows up to three suggested courses or lessons in fixed slots, with a loading state until
 * recommendations arrive. Each ItemView slot remembers the item it was set up with. A click on a
 * slot passes that item to the continue-studying listener as either a course or a lesson.
 * setupWithRecommendations hides the loading view, resets every slot and fills the slots in list
 * order, while showLoading reverses that. Child views are looked up in onFinishInflate, which also
 * starts the view in its loading state.
 */
package org.pridara.duchinese.views.home;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;

import content.ContentItem;

import util.LevelFormatter;
import util.CoverImageLoader;

public class SuggestedReadingsView extends ConstraintLayout {

    /**
     * One suggestion tile; it holds either a course or a lesson, and whichever is set decides what
     * a click opens.
     */
    public static class ItemView extends ConstraintLayout {

        private ImageView thumbnail;
        private TextView info;
        private TextView title;
        private TextView level;
        /**
         * Captured from the layout on inflation, so a course can restore the original colour after
         * the tile last showed a lesson in that lesson's colour.
         */
        private ColorStateList defaultLevelColors;

        private JsonCourse course;
        private JsonLesson lesson;

        public ItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ItemView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public JsonCourse getCourse() {
            return this.course;
        }

        public JsonLesson getLesson() {
            return this.lesson;
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();

            this.thumbnail = (ImageView ) findViewById(R.id.thumbnail);
            this.info = (TextView) findViewById(R.id.info);
            this.title = (TextView) findViewById(R.id.title);
            this.level = (TextView) findViewById(R.id.level);
            this.defaultLevelColors = this.level.getTextColors();
        }

        /**
         * Dispatches on runtime type; a ContentItem that is neither a course nor a lesson leaves
         * the tile unchanged.
         */
        public void setup(ContentItem item) {
            if (item instanceof JsonCourse) {
                setup((JsonCourse) item);
            } else if (item instanceof JsonLesson) {
                setup((JsonLesson) item);
            }
        }

        public void setup(JsonCourse course) {
            this.course = course;

            CoverImageLoader.load(thumbnail, course.getLargeImageUrl());

            title.setText(course.getTitle());
            level.setText(LevelFormatter.format(getContext(), course.getLevels()));
            level.setTextColor(defaultLevelColors);

            info.setVisibility(VISIBLE);
            // A plain course gets a fixed label, and other types show a chapter count of lessons
            // plus placeholders, so 5 lessons and 2 placeholders give 7.
            if (course.getType() == JsonCourse.Type.COURSE) {
                info.setText(R.string.text_suggested_readings_course);
            } else {
                int count = course.getLessonCount() + course.getPlaceholderCount();
                info.setText(getResources().getString(R.string.text_suggested_readings_chapters, count));
            }
        }

        /**
         * Does not clear course, so a tile reused without reset would still open its old course;
         * setupWithRecommendations calls reset first for this reason.
         */
        public void setup(JsonLesson lesson) {
            this.lesson = lesson;

            CoverImageLoader.load(thumbnail, lesson.getLargeImageUrl());

            title.setText(lesson.getTitle());

            level.setText(lesson.getLevel());
            level.setTextColor(lesson.getColor(getContext()));
            info.setVisibility(INVISIBLE);
        }

        /**
         * Clears both items so a click on an empty slot does nothing, and puts the placeholder
         * image back.
         */
        public void reset() {
            this.lesson = null;
            this.course = null;

            this.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            this.thumbnail.setImageResource(R.drawable.thumbnail_loading);

        }
    }

    private TextView header;
    private View loadingView;
    private ItemView firstSuggestion;
    private ItemView secondSuggestion;
    private ItemView thirdSuggestion;

    /**
     * openItem calls it without a null check, so it must be set before any suggestion can be
     * clicked.
     */
    private ContinueStudyingView.ContinueStudyingListener listener;

    public SuggestedReadingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuggestedReadingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void onFirstSuggestionClick(View view) {
        openItem(this.firstSuggestion);
    }

    private void onSecondSuggestionClick(View view) {
        openItem(this.secondSuggestion);
    }

    private void onThirdSuggestionClick(View view) {
        openItem(this.thirdSuggestion);
    }

    /**
     * A course takes precedence when both are set, and a click with neither set is ignored.
     */
    private void openItem(ItemView itemView) {
        if (itemView.getCourse() != null) {
            listener.onCourseOpened(itemView.getCourse());
        } else if (itemView.getLesson() != null) {
            listener.onLessonOpened(itemView.getLesson());
        }
    }

    /**
     * Suggestions are hidden with GONE here but with INVISIBLE in setupWithRecommendations. The
     * loading state therefore collapses their space, while empty slots after loading keep theirs.
     */
    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        firstSuggestion.setVisibility(GONE);
        secondSuggestion.setVisibility(GONE);
        thirdSuggestion.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        header = (TextView) findViewById(R.id.header);
        loadingView = findViewById(R.id.loading);
        firstSuggestion = (ItemView) findViewById(R.id.suggestion_1);
        secondSuggestion = (ItemView) findViewById(R.id.suggestion_2);
        thirdSuggestion = (ItemView) findViewById(R.id.suggestion_3);

        firstSuggestion.setOnClickListener((v) -> onFirstSuggestionClick(v));
        secondSuggestion.setOnClickListener((v) -> onSecondSuggestionClick(v));
        thirdSuggestion.setOnClickListener((v) -> onThirdSuggestionClick(v));

        // The view stays in the loading state until setupWithRecommendations is called.
        this.showLoading();
    }

    public void setHasCurrentStudies(boolean currentStudiesExist) {
        if (currentStudiesExist) {
            header.setText(R.string.text_suggested_readings_header_has_current);
        } else {
            header.setText(R.string.text_suggested_readings_header_no_current);
        }
    }

    public void setListener(ContinueStudyingView.ContinueStudyingListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first three items are used, and any slot left empty becomes invisible. With one
     * recommendation, the second and third slots are reset and hidden.
     */
    public void setupWithRecommendations(List<ContentItem> recommendations) {
        loadingView.setVisibility(GONE);

        firstSuggestion.reset();
        secondSuggestion.reset();
        thirdSuggestion.reset();

        if (recommendations.size() > 0) {
            firstSuggestion.setup(recommendations.get(0));
            firstSuggestion.setVisibility(VISIBLE);
        } else {
            firstSuggestion.setVisibility(INVISIBLE);
        }

        if (recommendations.size() > 1) {
            secondSuggestion.setup(recommendations.get(1));
            secondSuggestion.setVisibility(VISIBLE);
        } else {
            secondSuggestion.setVisibility(INVISIBLE);
        }

        if (recommendations.size() > 2) {
            thirdSuggestion.setup(recommendations.get(2));
            thirdSuggestion.setVisibility(VISIBLE);
        } else {
            thirdSuggestion.setVisibility(INVISIBLE);
        }
    }
}
