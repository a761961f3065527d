/*
 * Vertical container that turns the home screen's content sections into inflated section views and
 * forwards item and see-more taps to one HomeSectionsListener. showSections rebuilds everything
 * from a list, choosing a builder by each section's display type. Lesson-style sections become
 * horizontal lesson lists; course sections become a single-course view or a wide course list. Only
 * the lesson lists are kept in sectionViews, so refreshSections updates read state for those
 * alone. Listener calls are null-checked at tap time, so setListener may be called before or after
 * showSections.
 */
package org.pridara.duchinese.views.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import refresh.Refreshable;

import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.views.course.CourseListView;
import org.pridara.duchinese.views.course.SingleCourseView;

import zf.Analytics.BrowseSection;

public class HomeSectionsView extends LinearLayout {

	public interface HomeSectionsListener {
		void onLessonClicked(JsonLesson lesson, Content.ListableSection section, BrowseSection browseSection);
		void onCourseClicked(JsonCourse course, Content.ListableSection section, BrowseSection browseSection);
		void onMoreClicked(Content.Section section, BrowseSection browseSection);
	}

	private HomeSectionsListener listener;
	/**
	 * Holds only the horizontal lesson lists built by addLessonSection; single and wide course
	 * sections are never added here.
	 */
	private List<Refreshable> sectionViews;

	public HomeSectionsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void clearSections() {
		this.removeAllViews();
	}

	public void showSections(List<Content.Section> sections, boolean hideStudied) {
		// A null list returns before anything is removed, leaving the current sections on screen.
		if(sections == null) {
			return;
		}

		// This requests a layout, so an empty list also clears the shown sections.
		this.removeAllViews();
		sectionViews = new ArrayList<>();

		for(Content.Section s : sections) {
			// Compact course sections are built the same way as lesson sections; a display type
			// not listed here adds nothing.
			switch(s.getDisplayType()) {
				case COURSE_SINGLE:
					addCourseSection((Content.CourseSection)s);
					break;
				case COURSE_COMPACT:
					addLessonSection((Content.ListableSection)s, hideStudied);
					break;
				case LESSON:
					addLessonSection((Content.ListableSection)s, hideStudied);
					break;
				case COURSE_WIDE:
					addWideCourseSection((Content.CourseSection)s);
					break;
			}
		}
	}

	public void refreshSections() {
		if(sectionViews != null) {
			for(Refreshable r : sectionViews) {
				r.refreshReadState();
			}
		}
	}

	public void setListener(HomeSectionsListener listener) {
		this.listener = listener;
	}

	private void addLessonSection(final Content.ListableSection section, boolean hideStudied) {
		View lessonSectionView = View.inflate(getContext(), R.layout.view_lesson_section, null);
		// The section id "new_lessons" selects dedicated browse sections for taps and turns off
		// the new indicator on its items.
		boolean isNewLessonsSection = "new_lessons".equals(section.getSectionId());
		final BrowseSection moreBrowseSection = isNewLessonsSection
				? BrowseSection.NEW_LESSONS_MORE
				: BrowseSection.moreFromSection(section.getSectionId());
		// Only sections with a more URL get a clickable header; the others keep an inert header
		// and hide the see-more button.
		if(section.getMoreUrl() != null) {
			lessonSectionView.findViewById(R.id.header).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if(listener != null) {
						listener.onMoreClicked(section, moreBrowseSection);
					}
				}
			});
		} else {
			// Hide the "See more" button
			lessonSectionView.findViewById(R.id.button_see_more).setVisibility(View.GONE);
		}

		((TextView)lessonSectionView.findViewById(R.id.title)).setText(section.getSectionName());

		final BrowseSection browseSection = isNewLessonsSection
				? BrowseSection.NEW_LESSONS
				: BrowseSection.fromSection(section.getSectionId());
		HorizontalLessonListView lessonListView = lessonSectionView.findViewById(R.id.lesson_list);
		lessonListView.setShowNewIndicator(!isNewLessonsSection);
		lessonListView.setLessonClickListener(new HorizontalLessonListView.LessonClickListener() {
			@Override
			public void onLessonClick(JsonLesson lesson) {
				if(listener != null) {
					listener.onLessonClicked(lesson, section, browseSection);
				}
			}

			@Override
			public void onCourseClick(JsonCourse course) {
				if(listener != null) {
					listener.onCourseClicked(course, section, browseSection);
				}
			}
		});
		// This view does no filtering itself; the hide-studied flag is handed to the list together
		// with the items.
		lessonListView.setItems(section.getItems(), hideStudied);

		addView(lessonSectionView);
		// Registered so refreshSections can refresh this list later.
		sectionViews.add(lessonListView);
	}

	private void addCourseSection(final Content.CourseSection section) {
		View courseSectionView = View.inflate(getContext(), R.layout.view_single_course_section, null);
		TextView title = courseSectionView.findViewById(R.id.section_title);
		title.setText(section.getSectionName());

		if(section.getMoreUrl() != null) {
			courseSectionView.findViewById(R.id.header).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if(listener != null) {
						listener.onMoreClicked(section, BrowseSection.moreFromSection(section.getSectionId()));
					}
				}
			});
		} else {
			// Hide the "See more" button
			courseSectionView.findViewById(R.id.button_see_more).setVisibility(View.GONE);
		}

		SingleCourseView courseView = courseSectionView.findViewById(R.id.single_course_view);
		courseView.setCourse(section.getItems());
		courseView.setListener(new SingleCourseView.OnCourseClickListener() {

			@Override
			public void onCourseClick(JsonCourse course) {
				if(listener != null) {
					// Passes null as the section, unlike the lesson and wide-course builders,
					// which pass their own section.
					listener.onCourseClicked(course, null, BrowseSection.fromSection(section.getSectionId()));
				}
			}
		});

		addView(courseSectionView);
	}

	private void addWideCourseSection(final Content.CourseSection section) {
		View courseSectionView = View.inflate(getContext(), R.layout.view_course_section, null);
		((TextView)courseSectionView.findViewById(R.id.title)).setText(section.getSectionName());
		CourseListView courseListView = courseSectionView.findViewById(R.id.course_list);
		courseListView.setCourses(section.getItems());
		// Wide course sections set no header click, so they have no see-more action. A course tap
		// reports the section and the browse section derived from its id.
		courseListView.setListener(new CourseListView.OnCourseClickListener() {
			@Override
			public void onCourseClick(JsonCourse course) {
				if(listener != null) {
					listener.onCourseClicked(course, section, BrowseSection.fromSection(section.getSectionId()));
				}
			}
		});

		addView(courseSectionView);
	}
}
