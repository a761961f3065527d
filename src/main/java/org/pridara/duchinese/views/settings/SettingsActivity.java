/*
 * Shows a SettingsFragment directly in the window's content area rather than in an inflated
 * layout.
 */
package org.pridara.duchinese.views.settings;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.pridara.duchinese.R;

import preferences.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {
    private void enableHomeUp() {
        ActionBar actionBar = this.j0();
        if (actionBar != null) {
            actionBar.s(true);
        }

    }

    public SettingsActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // portraitOnly is a boolean resource, so its value can vary with device configuration;
        // when it is false the orientation is left to the system.
        if (this.getResources().getBoolean(R.bool.portraitOnly)) {
            this.setRequestedOrientation(1);
        }

        SettingsFragment fragment = new SettingsFragment();
        this.a0().l().q(android.R.id.content, fragment).i();
        this.enableHomeUp();
    }
}
