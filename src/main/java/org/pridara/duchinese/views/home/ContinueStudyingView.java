/*
 * Home-screen card showing the lesson or course the user is in the middle of. Views are looked up
 * once in onFinishInflate. Then either setupWithLesson fills only the lesson fields, or
 * bindCourseProgress fills them along with the course title, studied count, progress bar and
 * end-of-free notice. The bound lesson and course are kept in fields so the click handlers can
 * pass them to the listener. setListener must be called before any button is tapped, because the
 * handlers call the listener without a null check.
 */
package org.pridara.duchinese.views.home;

import android.content.Context;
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
import org.pridara.duchinese.views.common.ProgressBar;
import org.pridara.duchinese.views.common.TapToExpandView;

import zf.CoverImageLoader;
import zf.LevelFormatter;
import zf.ThumbnailCache;

public class ContinueStudyingView extends ConstraintLayout {

	/**
	 * Callbacks for opening a course or a lesson; FinishedReadingView's listener extends this
	 * interface too.
	 */
	public interface ContinueStudyingListener {
		void onCourseSelected(JsonCourse course);
		void onLessonSelected(JsonLesson lesson);
	}

	/**
	 * Adds the two actions only this card has: the study-now button and the end-of-free button.
	 */
	public interface ContinueStudyingFullListener extends ContinueStudyingListener {
		void onStudyNow();
		void onEndOfFree();
	}

	private JsonCourse course;
	private JsonLesson lesson;
	ContinueStudyingFullListener listener;

	private ImageView thumbnail;
	private TextView levelText;
	private TextView titleText;
	private View lockView;
	private TapToExpandView synopsisView;
	private View detailsButton;

	/**
	 * The fields from here down are set only by bindCourseProgress; setupWithLesson leaves them as
	 * they were.
	 */
	private TextView lessonsStudiedText;
	private ProgressBar progressBar;
	private TextView courseTitleText;
	private TextView lessonNumberText;
	private View endOfFreeContainer;
	private TextView endOfFreeText;

	public ContinueStudyingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContinueStudyingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		thumbnail = findViewById(R.id.thumbnail);
		levelText = findViewById(R.id.level);
		titleText = findViewById(R.id.title);
		lockView = findViewById(R.id.lock);
		synopsisView = findViewById(R.id.synopsis);
		detailsButton = findViewById(R.id.button_details);

		lessonsStudiedText = findViewById(R.id.lessons_studied);
		courseTitleText = findViewById(R.id.course_title);
		lessonNumberText = findViewById(R.id.lesson_no);
		endOfFreeContainer = findViewById(R.id.end_of_free_container);
		endOfFreeText = findViewById(R.id.text_end_of_free);
		progressBar = findViewById(R.id.course_progress);

		findViewById(R.id.button_study_now).setOnClickListener(this::onStudyNowClicked);
		detailsButton.setOnClickListener(this::onDetailsClicked);

		// The open-course and end-of-free buttons are looked up with null checks, so layouts
		// without them still work; every other view is assumed to be present.
		View openCourseButton = findViewById(R.id.button_open_course);
		if(openCourseButton != null) {
			openCourseButton.setOnClickListener(this::onOpenCourseClicked);
		}
		View endOfFreeButton = findViewById(R.id.button_end_of_free);
		if(endOfFreeButton != null) {
			endOfFreeButton.setOnClickListener(this::onEndOfFreeClicked);
		}
	}

	public void setListener(ContinueStudyingFullListener listener) {
		this.listener = listener;
	}

	public void setupWithLesson(JsonLesson lesson) {
		this.lesson = lesson;
		// Clearing course drops any course from an earlier bindCourseProgress, so the open-course
		// handler then passes null.
		this.course = null;

		levelText.setText(lesson.getLevel());
		levelText.setTextColor(lesson.getColor(getContext()));
		titleText.setText(lesson.getTitle());
		synopsisView.setText(lesson.getSynopsis());
		lockView.setVisibility(lesson.isLocked() ? View.VISIBLE : View.GONE);
		// Unlike bindCourseProgress, this skips the thumbnail cache and loads through
		// loadImageWithCache, keyed by the lesson identifier.
		CoverImageLoader.loadImageWithCache(thumbnail, lesson.getLargeImageUrl(), lesson.getIdentifier(), getContext());
	}

	public void bindCourseProgress(JsonLesson lesson, JsonCourse course, int lessonIndex, int lessonsStudied) {
		this.lesson = lesson;
		this.course = course;
		// Placeholders count toward the total: 8 lessons and 2 placeholders give 10. That total is
		// the denominator for both the studied text and the progress bar.
		int lessonCount = course.getLessonCount() + course.getPlaceholderCount();

		String imageUrl;
		Bitmap thumbnailBmp;
		Resources res = getResources();

		courseTitleText.setText(course.getTitle());

		ThumbnailCache cache = ThumbnailCache.getInstance(getContext());
		// Multi-lesson courses show the course cover and chapter wording, and hide the lesson
		// number, details button and synopsis. Other types show the lesson's own cover and text.
		// Each branch sets visibility explicitly, so a rebind that switches type leaves nothing
		// behind from the previous one.
		if(course.getType() == JsonCourse.Type.MULTI_LESSON) {
			imageUrl = course.getLargeImageUrl();
			thumbnailBmp = cache.getCourseBitmap(course.getIdentifier());

			// lessonIndex is zero-based, so index 2 is shown as chapter 3.
			titleText.setText(res.getString(R.string.text_continue_studying_chapter_n, lessonIndex + 1));
			lessonsStudiedText.setText(res.getString(
					R.string.text_continue_studying_chapters_studied,
					lessonsStudied, lessonCount));

			lessonNumberText.setVisibility(View.GONE);
			endOfFreeText.setText(res.getString(R.string.text_continue_studying_end_of_free_multi_lesson));

			detailsButton.setVisibility(View.GONE);
			synopsisView.setVisibility(View.GONE);
		} else {
			imageUrl = lesson.getLargeImageUrl();
			thumbnailBmp = cache.getLessonBitmap(lesson.getIdentifier());

			titleText.setText(lesson.getTitle());
			lessonsStudiedText.setText(res.getString(
					R.string.text_continue_studying_lessons_studied,
					lessonsStudied, lessonCount));
			lessonNumberText.setText(res.getString(
					R.string.text_continue_studying_lesson_n, lessonIndex + 1));

			endOfFreeText.setText(res.getString(R.string.text_continue_studying_end_of_free));
			synopsisView.setText(lesson.getSynopsis());
			lessonNumberText.setVisibility(View.VISIBLE);
			detailsButton.setVisibility(View.VISIBLE);
			synopsisView.setVisibility(View.VISIBLE);
		}

		levelText.setText(LevelFormatter.formatLevels(getContext(), course.getLevels()));
		endOfFreeContainer.setVisibility(lesson.isLocked() ? View.VISIBLE : View.GONE);
		// Maps the studied fraction onto 0.1 to 1 so the bar never looks empty: 0 of 10 gives 0.1,
		// 5 of 10 gives 0.55, and 10 of 10 gives 1.0.
		progressBar.setProgress(1 - (1 - lessonsStudied / (float)lessonCount) * 0.9f);
		lockView.setVisibility(lesson.isLocked() ? View.VISIBLE : View.GONE);

		// A cached bitmap is shown at once, center-cropped; only when none is cached is the cover
		// loaded from imageUrl.
		if(thumbnailBmp != null) {
			thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			thumbnail.setImageBitmap(thumbnailBmp);
		} else {
			CoverImageLoader.loadImage(thumbnail, imageUrl);
		}
	}

	private void onStudyNowClicked(View view) {
		listener.onStudyNow();
	}

	private void onDetailsClicked(View view) {
		listener.onLessonSelected(lesson);
	}

	private void onOpenCourseClicked(View view) {
		listener.onCourseSelected(course);
	}

	private void onEndOfFreeClicked(View view) {
		listener.onEndOfFree();
	}
}
