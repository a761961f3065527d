/*
 * Shows the lesson layout with a title taken from the intent's TITLE extra, then passes the list
 * mode from the SOURCE extra to the LessonFragment declared in that layout.
 */
package org.pridara.duchinese.views;

import android.content.Intent;
import android.os.Bundle;

import org.pridara.duchinese.R;
import org.pridara.duchinese.util.ActivityUtils;
import org.pridara.duchinese.fragments.LessonFragment;

public class LessonActivity extends BaseActivity implements LessonFragment.LessonSelectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("org.pridara.duchinese.TITLE"));

        // The fragment can be found only after setContentView has inflated the layout that
        // declares it.
        LessonFragment fragment = (LessonFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        ActivityUtils.LessonListMode mode = intent.getParcelableExtra("org.pridara.duchinese.SOURCE");
        // If the intent has no SOURCE extra, DEFAULT is used instead.
        fragment.onProgressUpdated(mode == null
                ? ActivityUtils.LessonListMode.DEFAULT
                : mode);
    }
}
