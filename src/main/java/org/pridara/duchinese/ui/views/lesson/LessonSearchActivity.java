/*
 * Shows results for a query that arrives through an ACTION_SEARCH intent and uses the query as the
 * screen title. When a lesson is picked, the query is split into whitespace-separated terms and
 * passed along with it. Courses open without search terms.
 */
package org.pridara.duchinese.ui.views.lesson;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.ui.fragments.lesson.LessonListFragment;

import app.content2.Source;

import base.BaseActivity;

public class LessonSearchActivity extends BaseActivity
        implements LessonListFragment.LessonListInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson_search);

        String searchQuery = getSearchQuery();

        if (null != searchQuery) {
            setTitle(searchQuery);
        }
    }

    /**
     * Returns null for any action other than ACTION_SEARCH. In that case the title is left
     * unchanged and a picked lesson gets an empty term list.
     */
    private String getSearchQuery() {
        Intent intent = getIntent();

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            return intent.getStringExtra(SearchManager.QUERY);
        }

        return null;
    }

    /**
     * Splits on runs of whitespace, so "ni  hao" gives ["ni", "hao"], while " ni" gives ["", "ni"]
     * because of the leading space. A null query yields an empty list, never null.
     */
    private List<String> splitSearchTerms(String searchQuery) {
        ArrayList<String> searchTerms = new ArrayList<>();

        if (null != searchQuery) {
            searchTerms = new ArrayList<>(Arrays.asList(searchQuery.split("\\s+")));
        }

        return searchTerms;
    }

    @Override
    public void onLessonSelected(JsonLesson lesson, Content.ListableSection section, Source from) {
        // The query is re-read from the intent on every pick rather than stored, so the terms
        // always match the current intent.
        List<String> searchTerms = splitSearchTerms(getSearchQuery());
        openLessonWithSearch(lesson, section, from, searchTerms);
    }

    @Override
    public void onCourseSelected(JsonCourse course, Content.ListableSection section, Source from) {
        openCourse(course, section, from);
    }
}
