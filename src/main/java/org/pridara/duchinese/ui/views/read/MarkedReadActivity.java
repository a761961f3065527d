/*
 * Shows a screen built entirely from the activity_marked_read layout, and declares itself the
 * listener type that MarkedReadFragment expects from its host.
 */
package org.pridara.duchinese.ui.views.read;

import android.os.Bundle;

import org.pridara.duchinese.R;
import org.pridara.duchinese.ui.fragments.read.MarkedReadFragment;

import base.BaseActivity;

public class MarkedReadActivity extends BaseActivity implements MarkedReadFragment.OnListFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the layout on every creation, including when the system recreates the activity
        // with a saved state.
        setContentView(R.layout.activity_marked_read);
    }
}
