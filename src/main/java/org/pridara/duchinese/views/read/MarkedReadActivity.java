/*
 * Inflates the marked-read layout and declares itself a MarkedReadFragment.OnGoToLessonsListener;
 * no callback bodies are written in this class.
 */
package org.pridara.duchinese.views.read;

import android.os.Bundle;

import base.InteractionHost;

import org.pridara.duchinese.R;
import org.pridara.duchinese.fragments.read.MarkedReadFragment;

public class MarkedReadActivity extends InteractionHost implements MarkedReadFragment.OnGoToLessonsListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_marked_read);
    }
}
