/*
 * Hosts the export settings screen: it inflates its layout, may lock the screen to portrait, puts
 * an ExportSettingsFragment in the fragment container and shows the up arrow. It also receives the
 * chosen export format and passes it on to that fragment.
 */
package org.pridara.duchinese.ui.views.settings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.pridara.duchinese.R;

import app.export.ExportFormatDialog;
import app.homescreen.ExportSettingsFragment;

public class SettingsActivity extends AppCompatActivity implements ExportFormatDialog.OnFormatSelected {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(2131558449);

    if (getResources().getBoolean(2131034120)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Show the settings fragment in the container
    ExportSettingsFragment settingsFragment = new ExportSettingsFragment();
    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, settingsFragment)
        .commit();

    // Configure the action bar
    enableHomeUp();
  }

  /**
   * The chosen format is passed to whichever fragment is in the container. That fragment must
   * implement OnFormatSelected, or the cast throws ClassCastException.
   */
  @Override
  public void onFormatSelected(ExportFormatDialog.Format format) {
    ((ExportFormatDialog.OnFormatSelected) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onFormatSelected(format);
  }

  private void enableHomeUp() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }
}
