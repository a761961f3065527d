/*
 * Shows search results for the query carried by an ACTION_SEARCH intent, titles the screen with
 * that query, and opens tapped lessons with the query split into terms, which LessonActivity
 * passes on to its reader fragment.
 */
package org.pridara.duchinese.views.lesson;

import activities.InteractionHost;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.fragments.lesson.LessonListFragment;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;

import util.Analytics;

public class LessonSearchActivity extends InteractionHost implements LessonListFragment.OnListFragmentInteractionListener {

    /**
     * Any action other than ACTION_SEARCH gives null, so the title stays unchanged and lessons
     * open with no terms.
     */
    private String getSearchQuery() {
        Intent intent = getIntent();
        return Intent.ACTION_SEARCH.equals(intent.getAction()) ?
                intent.getStringExtra(SearchManager.QUERY) : null;
    }

    /**
     * Null gives an empty list; example: "  ni hao" splits into ["", "ni", "hao"], since leading
     * whitespace leaves an empty first term while trailing empties are dropped.
     */
    private List<String> splitSearchTerms(String searchQuery) {
        List<String> searchTerms = new ArrayList<>();
        if(searchQuery != null) {
            String terms[] = searchQuery.split("\\s+");
            searchTerms = new ArrayList<>(Arrays.asList(terms));
        }
        return searchTerms;
    }

    @Override
    public void onCourseOpened(JsonCourse course, Content.ListableSection section, Analytics.BrowseSection trackingLocation) {
        openCourse(course, section, trackingLocation);
    }

    @Override
    public void onLessonOpened(JsonLesson lesson, Content.ListableSection section, Analytics.BrowseSection trackingLocation) {
        // The query is read from the intent and split again on each tap.
        openLessonWithSearchTerms(lesson, section, trackingLocation, splitSearchTerms(getSearchQuery()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson_search);

        String searchQuery = getSearchQuery();

        if(searchQuery != null) {
            setTitle(searchQuery);
        }
    }
}
