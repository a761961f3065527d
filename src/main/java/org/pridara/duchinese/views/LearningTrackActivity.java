/*
 * Shows the learning-track layout and declares itself a LessonFragment selection listener;
 * everything else comes from the layout and BaseActivity.
 */
package org.pridara.duchinese.views;

import android.os.Bundle;

import org.pridara.duchinese.R;
import org.pridara.duchinese.fragments.LessonFragment;

public class LearningTrackActivity extends BaseActivity implements LessonFragment.LessonSelectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learning_track);
    }
}
