/*
 * Hosts LessonListFragment with the title and sort source taken from the launching intent. It
 * passes the fragment's lesson and course selections to BaseActivity's openLesson and openCourse.
 */
package org.pridara.duchinese.views;

import android.content.Intent;
import android.os.Bundle;

import b8.Preferences;

import c8.BaseActivity;

import org.pridara.duchinese.R;
import org.pridara.duchinese.fragments.LessonListFragment;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;

public class LessonListActivity extends BaseActivity
        implements LessonListFragment.Listener {
    @Override
    public void onLessonSelected(JsonLesson lesson, Content.ListableSection section, Preferences.LessonSort source) {
        openLesson(lesson, section, source);
    }

    @Override
    public void onCourseSelected(JsonCourse course, Content.ListableSection section, Preferences.LessonSort source) {
        openCourse(course, section, source);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_list);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("org.pridara.duchinese.TITLE"));

        // The fragment is looked up by id and used without a null check, so the layout must
        // declare it.
        LessonListFragment f = (LessonListFragment)(getSupportFragmentManager().findFragmentById(R.id.fragment));
        Preferences.LessonSort source = intent.getParcelableExtra("org.pridara.duchinese.SOURCE");
        // A missing SOURCE extra falls back to LessonSort.DEFAULT.
        f.setLessonSort(source != null ? source : Preferences.LessonSort.DEFAULT);
    }
}
