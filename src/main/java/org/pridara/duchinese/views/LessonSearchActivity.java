/*
 * Shows the lesson search layout and, when started by a search intent, uses the query as the
 * screen title; other launches keep the default title.
 */
package org.pridara.duchinese.views;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import org.pridara.duchinese.R;
import org.pridara.duchinese.fragments.LessonFragment;

public class LessonSearchActivity extends BaseActivity implements LessonFragment.LessonSelectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_search);

        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            setTitle(intent.getStringExtra(SearchManager.QUERY));
        }
    }
}
