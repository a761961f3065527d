/*
 * A screen where the user picks which levels to show and whether to hide studied lessons, and the
 * choice is saved on leaving. onCreate inflates the layout, adds one toggle per level from
 * Level.getAllLevels and records each level with its switch. It then seeds the switch states from
 * the levels and the hide-studied flag held by UserManager. Both the system back and the toolbar
 * home button go through onBackPressed, which calls saveFilters. saveFilters writes only the
 * settings that differ from the stored ones and reports a filter change to analytics only when
 * something was written.
 */
package org.pridara.duchinese.ui.views.home;

import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import filter.AnalyticsTracker;
import filter.LevelToggleView;

import app.content2.Analytics;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.CoreWord;
import org.pridara.duchinese.models.CoreWord.Level;
import org.pridara.duchinese.models.UserManager;

public class ConfigureFilterActivity extends AppCompatActivity {

  private UserManager userManager;
  private SwitchCompat hideStudiedSwitch;

  /**
   * Each level paired with its switch, in Level.getAllLevels order. buildLevelSwitches fills it,
   * and both onCreate and saveFilters read it.
   */
  private final ArrayList<Pair<CoreWord.Level, SwitchCompat>> levelSwitches = new ArrayList<>();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_configure);

    // Must run after setContentView, because it looks up the container in the inflated layout.
    buildLevelSwitches();

    userManager = UserManager.getInstance(this);
    if (userManager == null) return;

    List<String> levels = userManager.getFilterLevels();
    // A null list leaves the switches as inflated. A stored empty list means there is no level
    // filter, so every switch is checked.
    if (levels != null) {
      for (Pair<Level, SwitchCompat> levelSwitch : levelSwitches) {
        Level level = levelSwitch.first;
        levelSwitch.second.setChecked(levels.isEmpty() || levels.contains(level.getLabel()));
      }
    }

    boolean hideStudied = userManager.isFilterHideStudied();
    hideStudiedSwitch = findViewById(R.id.hide_studied);
    hideStudiedSwitch.setChecked(hideStudied);

    Analytics.logConfigureFilterOpened();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // The up button is routed through onBackPressed so that it saves the filters the same way
      // the system back does.
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    saveFilters();
  }

  private void saveFilters() {
    List<String> checkedLevels = new ArrayList<>();
    for (Pair<Level, SwitchCompat> ls : levelSwitches) {
      Level level = ls.first;
      if (ls.second.isChecked()) {
        checkedLevels.add(level.getLabel());
      }
    }
    // When exactly six labels are checked, the list is emptied into the same form that onCreate
    // reads as every level switched on.
    if (checkedLevels.size() == 6) checkedLevels.clear(); // make empty

    boolean levelsChanged = false;
    List<String> levels = userManager.getFilterLevels();
    // With nothing stored yet, the choice is always written. Otherwise the lists are compared as
    // sets, so order and duplicates don't count as a change: stored [A, B] against checked [B, A]
    // writes nothing.
    if (levels == null) {
      userManager.setFilterLevels(checkedLevels);
      levelsChanged = true;
    } else {
      HashSet<String> levelSet = new HashSet<>(levels);
      HashSet<String> checkedLevelSet = new HashSet<>(checkedLevels);
      if (!levelSet.equals(checkedLevelSet)) {
        userManager.setFilterLevels(checkedLevels);
        levelsChanged = true;
      }
    }

    boolean hideStudiedChanged = false;
    boolean hideStudied = userManager.isFilterHideStudied();
    boolean hideStudiedSetting = hideStudiedSwitch.isChecked();
    if (hideStudied != hideStudiedSetting) {
      userManager.setFilterHideStudied(hideStudiedSetting);
      hideStudiedChanged = true;
    }

    // Analytics fires once even when both settings changed, and not at all when nothing changed.
    if (levelsChanged || hideStudiedChanged) {
      AnalyticsTracker.filterChanged();
    }
  }

  /**
   * Creates one LevelToggleView per level, keeps its switch for later reads and appends the toggle
   * to the container in that same order.
   */
  public void buildLevelSwitches() {
    LinearLayout filterContainer = (LinearLayout) findViewById(R.id.level_filter_container);
    for (Level level : Level.getAllLevels()) {
      LevelToggleView toggleView = new LevelToggleView(this, null);
      toggleView.setLevel(level);
      levelSwitches.add(new Pair<>(level, toggleView.getSwitch()));
      filterContainer.addView(toggleView);
    }
  }
}
