/*
 * Hosts SettingsFragment as the whole content of the screen. It locks to portrait when the
 * portraitOnly resource is true, and shows the action bar's up arrow.
 */
package org.pridara.duchinese.views;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import org.pridara.duchinese.R;

public class SettingsActivity extends AppCompatActivity {
    private void enableHomeUp() {
        ActionBar actionBar = getSupportActionBar();

        // Without an action bar this returns null, and the arrow is skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portraitOnly)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SettingsFragment fragment = new SettingsFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // No layout is set, so the fragment fills the window's content area.
        transaction.replace(android.R.id.content, fragment);
        transaction.commit();

        enableHomeUp();
    }
}
