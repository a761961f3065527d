/*
 * Card for a lesson or course the user has finished, showing title, level, cover and an optional
 * prompt to read the unfinished parts. bindLessonOrCourse uses the course layout when a course is
 * given and the lesson layout otherwise. It records both values, so a tap on the lesson box
 * reports the course if there is one and otherwise the lesson. setHasUnreadLessons toggles the
 * unfinished-parts text and button, and picks chapter or lesson wording from the bound course.
 */
package org.pridara.duchinese.views.home;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;

import zf.CoverImageLoader;
import zf.LevelFormatter;
import zf.ThumbnailCache;

public class FinishedReadingView extends ConstraintLayout {

	/**
	 * Adds the read-unfinished action to the course and lesson callbacks inherited from
	 * ContinueStudyingListener.
	 */
	public interface FinishedReadingListener extends ContinueStudyingView.ContinueStudyingListener {
		void onReadUnfinished(JsonCourse course);
	}

	private JsonCourse course;
	private JsonLesson lesson;
	FinishedReadingListener listener;

	private ImageView thumbnail;
	private TextView levelText;
	/**
	 * The layout's original colors, saved so the course branch can undo a lesson-specific color
	 * left by an earlier bind.
	 */
	private ColorStateList defaultLevelTextColors;
	private TextView titleText;
	private TextView chapterCountText;
	private TextView unfinishedDescriptionText;
	private TextView readUnfinishedButton;


	public FinishedReadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FinishedReadingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		thumbnail = findViewById(R.id.thumbnail);
		levelText = findViewById(R.id.level);
		defaultLevelTextColors = levelText.getTextColors();
		titleText = findViewById(R.id.title);
		chapterCountText = findViewById(R.id.chapter_count);
		unfinishedDescriptionText = findViewById(R.id.unfinished_chapters_description);
		readUnfinishedButton = findViewById(R.id.button_read_unfinished);

		readUnfinishedButton.setOnClickListener(this::onReadUnfinishedClicked);
		findViewById(R.id.lesson_box).setOnClickListener(this::onLessonBoxClicked);
	}

	public void setListener(FinishedReadingListener listener) {
		this.listener = listener;
	}

	public void bindLessonOrCourse(JsonLesson lesson, JsonCourse course) {
		this.lesson = lesson;
		this.course = course;

		String imageUrl;
		Bitmap thumbnailBmp;
		Resources res = getResources();

		ThumbnailCache cache = ThumbnailCache.getInstance(getContext());
		// A non-null course takes precedence: title, level and count then come from the course,
		// and the lesson argument is kept only for the click handler.
		if(course != null) {
			// The count includes placeholders, so 12 chapters plus 3 placeholders are shown as 15.
			int lessonCount = course.getLessonCount() + course.getPlaceholderCount();
			imageUrl = course.getLargeImageUrl();

			titleText.setText(course.getTitle());
			chapterCountText.setVisibility(View.VISIBLE);

			if(course.getType() == JsonCourse.Type.MULTI_LESSON) {
				thumbnailBmp = cache.getCourseBitmap(course.getIdentifier());
				chapterCountText.setText(res.getString(
					R.string.text_finished_reading_n_chapters,
					lessonCount));
			} else {
				// Courses that are not multi-lesson skip the thumbnail cache and always load the
				// cover from its URL.
				thumbnailBmp = null;
				chapterCountText.setText(res.getString(
					R.string.text_finished_reading_n_lessons,
					lessonCount));
			}

			levelText.setText(LevelFormatter.formatLevels(getContext(), course.getLevels()));
			levelText.setTextColor(defaultLevelTextColors);
		} else {
			imageUrl = lesson.getLargeImageUrl();
			thumbnailBmp = cache.getCourseBitmap(lesson.getIdentifier());

			titleText.setText(lesson.getTitle());
			levelText.setText(lesson.getLevel());
			levelText.setTextColor(lesson.getColor(getContext()));
			chapterCountText.setVisibility(View.GONE);
		}

		if(thumbnailBmp != null) {
			thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			thumbnail.setImageBitmap(thumbnailBmp);
		} else {
			CoverImageLoader.loadImage(thumbnail, imageUrl);
		}
	}

	public void setHasUnreadLessons(boolean hasUnreadLessons) {
		unfinishedDescriptionText.setVisibility(hasUnreadLessons ? View.VISIBLE : View.GONE);
		readUnfinishedButton.setVisibility(hasUnreadLessons ? View.VISIBLE : View.GONE);
		if(hasUnreadLessons) {
			// This reads the bound course's type, so when called with true, bindLessonOrCourse
			// must already have bound a course.
			if(course.getType() == JsonCourse.Type.MULTI_LESSON) {
				unfinishedDescriptionText.setText(R.string.text_finished_reading_read_unfinished_chapters);
				readUnfinishedButton.setText(R.string.button_finished_reading_read_unfinished_chapters);
			} else {
				unfinishedDescriptionText.setText(R.string.text_finished_reading_read_unfinished_lessons);
				readUnfinishedButton.setText(R.string.button_finished_reading_read_unfinished_lessons);
			}
		}
	}

	private void onReadUnfinishedClicked(View view) {
		listener.onReadUnfinished(course);
	}

	private void onLessonBoxClicked(View view) {
		// The course takes precedence over the lesson; with neither bound, the tap does nothing.
		if(course != null) {
			listener.onCourseSelected(course);
		} else if(lesson != null) {
			listener.onLessonSelected(lesson);
		}
	}
}
