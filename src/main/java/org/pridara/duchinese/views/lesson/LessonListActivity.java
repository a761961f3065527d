/*
 * Hosts a lesson list fragment from its layout, titles the screen from the TITLE extra, and passes
 * the fragment's course and lesson taps to the open methods inherited from InteractionHost.
 */
package org.pridara.duchinese.views.lesson;

import activities.InteractionHost;

import android.content.Intent;
import android.os.Bundle;

import org.pridara.duchinese.R;
import org.pridara.duchinese.fragments.lesson.LessonListFragment;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;

import util.Analytics;

public class LessonListActivity extends InteractionHost implements LessonListFragment.OnListFragmentInteractionListener {

    @Override
    public void onCourseOpened(JsonCourse course, Content.ListableSection section, Analytics.BrowseSection trackingLocation) {
        openCourse(course, section, trackingLocation);
    }

    @Override
    public void onLessonOpened(JsonLesson lesson, Content.ListableSection section, Analytics.BrowseSection trackingLocation) {
        openLesson(lesson, section, trackingLocation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson_list);

        Intent intent = getIntent();
        String sectionTitle = intent.getStringExtra("org.pridara.duchinese.TITLE");
        // A missing TITLE extra passes null as the title.
        setTitle(sectionTitle);

        // The cast needs the layout's R.id.fragment entry to be a LessonListFragment.
        LessonListFragment fragment = (LessonListFragment) a0().f0(R.id.fragment);
        Analytics.BrowseSection browseSection = (Analytics.BrowseSection) intent.getParcelableExtra("org.pridara.duchinese.SOURCE");
        // Without a SOURCE extra the list is filtered for the DEFAULT section.
        fragment.applyFilter(browseSection != null ? browseSection : Analytics.BrowseSection.DEFAULT);
    }
}
