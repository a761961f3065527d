/*
 * Lists lessons and courses through a LessonListFragment found by id in its layout. It takes its
 * title from the TITLE extra and gives the fragment the launching source. Each lesson or course
 * the user picks is passed unchanged to the openLesson or openCourse helper.
 */
package org.pridara.duchinese.ui.views.lesson;

import android.content.Intent;
import android.os.Bundle;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.ui.fragments.lesson.LessonListFragment;

import app.content2.Source;

import base.BaseActivity;

public class LessonListActivity extends BaseActivity
        implements LessonListFragment.LessonListInteractionListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_list);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("org.pridara.duchinese.TITLE"));

        // The fragment is declared in the layout, so it exists right after setContentView. A
        // missing source falls back to UNKNOWN
        LessonListFragment fragment = (LessonListFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);
        Source from = (Source) intent.getParcelableExtra("org.pridara.duchinese.SOURCE");
        fragment.setSource(null == from ? Source.UNKNOWN : from);
    }

    /**
     * The section and source come from the fragment, so the lesson screen receives the list
     * context the user picked from.
     */
    @Override
    public void onLessonSelected(JsonLesson lesson, Content.ListableSection section, Source from) {
        openLesson(lesson, section, from);
    }

    @Override
    public void onCourseSelected(JsonCourse course, Content.ListableSection section, Source from) {
        openCourse(course, section, from);
    }
}
