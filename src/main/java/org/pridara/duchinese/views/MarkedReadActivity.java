/*
 * Sets the marked-read layout as its content and adds no other behaviour of its own.
 */
package org.pridara.duchinese.views;

import android.os.Bundle;

import org.pridara.duchinese.R;
import org.pridara.duchinese.fragments.MarkedReadFragment;

public class MarkedReadActivity extends BaseActivity implements MarkedReadFragment.OnMarkedLessonListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_marked_read);
    }
}
