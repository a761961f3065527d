/*
 * A home screen panel that shows up to three suggested courses or lessons in fixed slots. Once
 * inflated it starts in the loading state with the slots gone. setupWithRecommendations then hides
 * the loading view, clears every slot and fills the slots from the front of the list. A tap on a
 * filled slot reports its course or lesson to the listener given to setListener.
 * setHasCurrentStudies changes only the header wording.
 */
package org.pridara.duchinese.ui.views.home;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import util.ImageLoader;
import util.LevelFormatter;

import java.util.List;

import org.pridara.duchinese.catalog.CatalogItem;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;

public class SuggestedReadingsView extends ConstraintLayout {
    private TextView headerView;
    private View loadingView;
    private ItemView suggestion1;
    private ItemView suggestion2;
    private ItemView suggestion3;
    private ContinueStudyingView.ContinueStudyingListener listener;

    /**
     * One suggestion slot. It holds whichever course or lesson it was last set up with, so a click
     * can report that item.
     */
    public static class ItemView extends ConstraintLayout {
        private ImageView thumbnail;
        private TextView infoView;
        private TextView titleView;
        private TextView levelView;
        /**
         * Captured once after inflation, so a course can undo the level color that an earlier
         * lesson applied.
         */
        private ColorStateList defaultLevelColors;

        private JsonLesson lesson;
        private JsonCourse course;

        public ItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ItemView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            thumbnail = findViewById(R.id.thumbnail);
            infoView = findViewById(R.id.info);
            titleView = findViewById(R.id.title);
            levelView = findViewById(R.id.level);
            defaultLevelColors = levelView.getTextColors();
        }

        /**
         * Drops both items, so a slot reused for the other kind never reports a stale item. It
         * also puts back the centered loading thumbnail.
         */
        public void clear() {
            lesson = null;
            course = null;

            thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            thumbnail.setImageResource(R.drawable.thumbnail_loading);
        }

        /**
         * Course is checked first. An item that is neither a course nor a lesson leaves the slot
         * as it was, which is normally the cleared state.
         */
        public void setup(CatalogItem recommendation) {
            if (recommendation instanceof JsonCourse) {
                setup((JsonCourse)recommendation);
            } else if (recommendation instanceof JsonLesson) {
                setup((JsonLesson)recommendation);
            }
        }

        public void setup(JsonCourse course) {
            this.course = course;
            ImageLoader.load(thumbnail, course.getLargeImageUrl());
            titleView.setText(course.getTitle());
            levelView.setText(LevelFormatter.format(getContext(), course.getLevels()));
            levelView.setTextColor(defaultLevelColors);

            infoView.setVisibility(View.VISIBLE);
            // COURSE types show a fixed label. Other types show a count that includes
            // placeholders; for example, 5 lessons and 1 placeholder give 6.
            if (course.getType() == JsonCourse.Type.COURSE) {
                infoView.setText(R.string.text_suggested_readings_course);
            } else {
                int lessonCount = course.getLessonCount() + course.getPlaceholderCount();
                infoView.setText(getResources().getString(R.string.text_suggested_readings_chapters, lessonCount));
            }
        }

        public void setup(JsonLesson lesson) {
            this.lesson = lesson;
            ImageLoader.load(thumbnail, lesson.getLargeImageUrl());
            titleView.setText(lesson.getTitle());
            levelView.setText(lesson.getLevel());
            levelView.setTextColor(lesson.getColor(getContext()));

            // INVISIBLE rather than GONE keeps the info row's space in the layout.
            infoView.setVisibility(INVISIBLE);
        }

        public JsonCourse getCourse() {
            return course;
        }

        public JsonLesson getLesson() {
            return lesson;
        }
    }

    public SuggestedReadingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuggestedReadingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        headerView = findViewById(R.id.header);
        loadingView = findViewById(R.id.loading);
        suggestion1 = findViewById(R.id.suggestion_1);
        suggestion2 = findViewById(R.id.suggestion_2);
        suggestion3 = findViewById(R.id.suggestion_3);

        suggestion1.setOnClickListener(this::onSuggestion1Clicked);
        suggestion2.setOnClickListener(this::onSuggestion2Clicked);
        suggestion3.setOnClickListener(this::onSuggestion3Clicked);

        // The panel stays in the loading state until recommendations arrive.
        showLoading();
    }

    private void onSuggestion1Clicked(View view) {
        openItem(suggestion1);
    }

    private void onSuggestion2Clicked(View view) {
        openItem(suggestion2);
    }

    private void onSuggestion3Clicked(View view) {
        openItem(suggestion3);
    }

    /**
     * A course takes precedence. A cleared slot with neither item ignores the click.
     */
    private void openItem(ItemView itemView) {
        if (itemView.getCourse() != null) {
            listener.onCourseClicked(itemView.getCourse());
        } else if (itemView.getLesson() != null) {
            listener.onLessonClicked(itemView.getLesson());
        }
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        // GONE removes the slots from the layout while loading, unlike the INVISIBLE used for
        // empty slots after setup.
        suggestion1.setVisibility(View.GONE);
        suggestion2.setVisibility(View.GONE);
        suggestion3.setVisibility(View.GONE);
    }

    /**
     * Chooses the header wording by whether there are studies in progress.
     */
    public void setHasCurrentStudies(boolean hasCurrent) {
        if (hasCurrent) {
            headerView.setText(R.string.text_suggested_readings_header_has_current);
        } else {
            headerView.setText(R.string.text_suggested_readings_header_no_current);
        }
    }

    public void setListener(ContinueStudyingView.ContinueStudyingListener suggestedReadingListener) {
        this.listener = suggestedReadingListener;
    }

    /**
     * Expects a non-null list, because size() is called on it. Items beyond the third are ignored.
     */
    public void setupWithRecommendations(List<? extends CatalogItem> recommendations) {
        loadingView.setVisibility(GONE);
        // Clearing first resets slots that previously held the other kind of item, because each
        // setup overload sets only one of the two references.
        suggestion1.clear();
        suggestion2.clear();
        suggestion3.clear();

        // Slots are filled by index. For example, a two-item list fills slots one and two and
        // leaves slot three invisible, keeping its space.
        if (recommendations.size() > 0) {
            suggestion1.setup(recommendations.get(0));
            suggestion1.setVisibility(VISIBLE);
        } else {
            suggestion1.setVisibility(INVISIBLE);
        }

        if (recommendations.size() > 1) {
            suggestion2.setup(recommendations.get(1));
            suggestion2.setVisibility(VISIBLE);
        } else {
            suggestion2.setVisibility(INVISIBLE);
        }

        if (recommendations.size() > 2) {
            suggestion3.setup(recommendations.get(2));
            suggestion3.setVisibility(VISIBLE);
        } else {
            suggestion3.setVisibility(INVISIBLE);
        }
    }
}
