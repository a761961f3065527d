/*
 * Builds the home screen as a vertical stack of section views, inflating one layout for each
 * section's display type. Taps on headers, courses and lessons all go to a single SectionListener,
 * together with a LessonListMode derived from the section id. The lesson lists of track and
 * listable sections are also kept as ReadStateTracker objects, so refreshTracks and
 * hasCompletedItem can re-check reading progress across them. The listener is read when a tap
 * happens, so it may be set before or after setSections.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.helpers.ActivityUtils;
import org.pridara.duchinese.models.json.Content.CourseSection;
import org.pridara.duchinese.models.json.Content.LessonSection;
import org.pridara.duchinese.models.json.Content.ListableSection;
import org.pridara.duchinese.models.json.Content.Section;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;

public class HomeSectionsView extends LinearLayout {

  /**
   * The mode argument is null for header taps on course-track and lesson-track sections.
   */
  public interface SectionListener {
    void onSectionOpen(Section section, ActivityUtils.LessonListMode mode);
    void onCourseOpen(JsonCourse course, ActivityUtils.LessonListMode mode);
    void onLessonOpen(JsonLesson lesson, ActivityUtils.LessonListMode mode);
  }

  /**
   * Null until the first setSections. Only course-track, lesson-track and listable sections add to
   * it; single and wide course sections add nothing.
   */
  private List<ReadStateTracker> sectionViews;
  /**
   * A null listener makes every tap a no-op.
   */
  private SectionListener listener;

  public HomeSectionsView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Asks each tracked lesson list to re-check completion. Does nothing before the first
   * setSections.
   */
  public void refreshTracks() {
    if (sectionViews != null) {
      for (ReadStateTracker view : sectionViews) {
        view.refresh();
      }
    }
  }

  public void setListener(SectionListener listener) {
    this.listener = listener;
  }

  public void clearSections() {
    // Leaves sectionViews as it was, so refreshTracks and hasCompletedItem keep working on the
    // removed lists until the next setSections.
    removeAllViews();
  }

  public void setSections(List<Section> sections, boolean inCourse) {
    // A null list leaves the current views untouched, unlike an empty list.
    if (sections == null) {
      return;
    }

    // Removes and requests a layout pass, so an empty list also clears the shown sections.
    removeAllViews();
    // A new list on every call, so trackers from replaced views are dropped.
    sectionViews = new ArrayList<ReadStateTracker>();

    for (Section section : sections) {
      // Each cast expects the section object to match its display type. A display type with no
      // case here adds no view.
      switch (section.getDisplayType()) {
        case COURSE_SINGLE:
          addCourseSingleSection((CourseSection) section);
          break;

        case COURSE_WIDE:
          addCourseWideSection((CourseSection) section);
          break;

        // Lesson and compact course sections share the listable layout, and both may contain
        // courses as well as lessons.
        case LESSON:
        case COURSE_COMPACT:
          addListableSection((ListableSection) section, inCourse);
          break;

        case COURSE_TRACK:
          addCourseTrackSection((LessonSection) section);
          break;

        case LESSON_TRACK:
          addLessonTrackSection((LessonSection) section);
          break;
      }
    }
  }

  /**
   * Stops at the first tracker that reports a completed lesson. Returns false before any
   * setSections, or when no section kept a tracker.
   */
  public boolean hasCompletedItem() {
    if (sectionViews != null) {
      for (ReadStateTracker view : sectionViews) {
        if (view.hasCompletedLesson()) {
          return true;
        }
      }
    }
    return false;
  }

  private void addCourseSingleSection(final CourseSection section) {
    // With a null parent, the layout's root layout params are not applied; addView gives the
    // section default params.
    View sectionView = LinearLayout.inflate(getContext(), R.layout.view_single_course_section, null);

    TextView title = (TextView) sectionView.findViewById(R.id.section_title);
    title.setText(section.getSectionName());

    // The header opens the full section only when it has a more URL. Otherwise the see-more
    // control is hidden and the header gets no click listener.
    if (section.getMoreUrl() != null) {
      sectionView.findViewById(R.id.header).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          if (listener != null) {
            listener.onSectionOpen(section, ActivityUtils.LessonListMode.forSectionList(section.getSectionId()));
          }
        }
      });
    } else {
      sectionView.findViewById(R.id.button_see_more).setVisibility(View.GONE);
    }

    SingleCourseView courseList = (SingleCourseView) sectionView.findViewById(R.id.single_course_view);
    courseList.bindCourse(section.getItems());
    courseList.setListener(new SingleCourseView.CourseClickListener() {
      @Override
      public void onCourseClick(JsonCourse course) {
        if (listener != null) {
          // Course taps use the section's item mode, while header taps use its list mode.
          listener.onCourseOpen(course, ActivityUtils.LessonListMode.forSectionItem(section.getSectionId()));
        }
      }
    });

    addView(sectionView);
  }

  private void addCourseWideSection(final CourseSection section) {
    View sectionView = LinearLayout.inflate(getContext(), R.layout.view_course_section, null);

    TextView titleView = (TextView) sectionView.findViewById(R.id.title);
    titleView.setText(section.getSectionName());

    CourseListView courseList = (CourseListView) sectionView.findViewById(R.id.course_list);
    courseList.setCourses(section.getItems());
    courseList.setListener(new CourseListView.CourseSelectionListener() {
      @Override
      public void onCourseSelected(JsonCourse course) {
        if (listener != null) {
          listener.onCourseOpen(course, ActivityUtils.LessonListMode.forSectionItem(section.getSectionId()));
        }
      }
    });

    addView(sectionView);
  }

  private void addCourseTrackSection(final LessonSection section) {
    View sectionView = LinearLayout.inflate(getContext(), R.layout.view_course_track_section, null);

    sectionView.findViewById(R.id.header).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          // Track headers pass no mode at all.
          listener.onSectionOpen(section, null);
        }
      }
    });

    sectionView.findViewById(R.id.open_course).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          listener.onCourseOpen(section.getCourse(), ActivityUtils.LessonListMode.forSectionItem(section.getSectionId()));
        }
      }
    });

    TextView titleView = (TextView) sectionView.findViewById(R.id.title);
    titleView.setText(section.getSectionName());

    // Computed once per section and shared by every lesson tap in this track.
    final ActivityUtils.LessonListMode lessonListMode = ActivityUtils.LessonListMode.forSectionItem(section.getSectionId());
    HorizontalCourseTrackView lessonList = (HorizontalCourseTrackView) sectionView.findViewById(R.id.lesson_list);
    lessonList.setLessonClickListener(new HorizontalCourseTrackView.LessonClickListener() {
      @Override
      public void onLessonClick(JsonLesson lesson) {
        if (listener != null) {
          listener.onLessonOpen(lesson, lessonListMode);
        }
      }
    });
    lessonList.setItems(section.getItems());

    addView(sectionView);
    // Tracked, so refreshTracks can re-render this track when lessons get completed.
    sectionViews.add(lessonList);
  }

  private void addLessonTrackSection(final LessonSection section) {
    View sectionView = LinearLayout.inflate(getContext(), R.layout.view_lesson_track_section, null);

    sectionView.findViewById(R.id.header).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          listener.onSectionOpen(section, null);
        }
      }
    });

    TextView titleView = (TextView) sectionView.findViewById(R.id.title);
    titleView.setText(section.getSectionName());

    final ActivityUtils.LessonListMode lessonListMode = ActivityUtils.LessonListMode.forSectionItem(section.getSectionId());
    HorizontalLessonTrackView lessonList = (HorizontalLessonTrackView) sectionView.findViewById(R.id.lesson_list);
    lessonList.setLessonClickListener(new HorizontalLessonTrackView.LessonClickListener() {
      @Override
      public void onLessonClicked(JsonLesson lesson) {
        if (listener != null) {
          listener.onLessonOpen(lesson, lessonListMode);
        }
      }
    });

    lessonList.setItems(section.getItems());

    addView(sectionView);
    sectionViews.add(lessonList);
  }

  private void addListableSection(final ListableSection section, boolean inCourse) {
    View sectionView = LinearLayout.inflate(getContext(), R.layout.view_lesson_section, null);

    ActivityUtils.LessonListMode mode;
    // The literal comes first, so a null section id gives false instead of throwing. The
    // new-lessons section uses fixed modes rather than ones derived from its id.
    boolean isNewLessonsSection = "new_lessons".equals(section.getSectionId());
    if (isNewLessonsSection) {
      mode = ActivityUtils.LessonListMode.NEW_LESSONS_LIST;
    } else {
      mode = ActivityUtils.LessonListMode.forSectionList(section.getSectionId());
    }

    // A final copy is needed because mode is reassigned below for item taps, and the anonymous
    // listener needs a final value.
    final ActivityUtils.LessonListMode headerMode = mode;
    if (section.getMoreUrl() != null) {
      sectionView.findViewById(R.id.header).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          if (listener != null) {
            listener.onSectionOpen(section, headerMode);
          }
        }
      });
    } else {
      sectionView.findViewById(R.id.button_see_more).setVisibility(View.GONE);
    }

    TextView titleView = (TextView) sectionView.findViewById(R.id.title);
    titleView.setText(section.getSectionName());

    if (isNewLessonsSection) {
      mode = ActivityUtils.LessonListMode.NEW_LESSONS_ITEM;
    } else {
      mode = ActivityUtils.LessonListMode.forSectionItem(section.getSectionId());
    }

    final ActivityUtils.LessonListMode clickMode = mode;

    HorizontalLessonListView lessonList = (HorizontalLessonListView) sectionView.findViewById(R.id.lesson_list);
    // The new indicator is hidden inside the new-lessons section itself, where every item is new.
    lessonList.setShowNewIndicator(!isNewLessonsSection);
    lessonList.setLessonClickListener(new HorizontalLessonListView.CourseLessonClickListener() {
      @Override
      public void onCourseClicked(JsonCourse course) {
        if (listener != null) {
          listener.onCourseOpen(course, clickMode);
        }
      }

      @Override
      public void onLessonClicked(JsonLesson lesson) {
        if (listener != null) {
          listener.onLessonOpen(lesson, clickMode);
        }
      }
    });

    // The inCourse flag from setSections is passed through to the list unchanged.
    lessonList.setLessons(section.getItems(), inCourse);


    addView(sectionView);
    sectionViews.add(lessonList);
  }
}
