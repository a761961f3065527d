/*
 * Screen for editing the lesson filters kept on the user account: six difficulty switches and a
 * hide-studied switch. onCreate copies the stored values into the switches. Leaving by the back
 * key or the home button runs saveFilters, which writes back only the values that differ. If
 * anything differed, it builds a filter-changed intent for the LocalBroadcastManager.
 */
package org.pridara.duchinese.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Switch;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.account.UserAccount;
import org.pridara.duchinese.util.ActivityUtils;

public class ConfigureFilterActivity extends androidx.appcompat.app.AppCompatActivity {
    private final UserAccount session = UserAccount.getInstance(this);
    private Switch hideStudiedSwitch;

    /**
     * Pairs each stored difficulty string with the id of its switch. Both onCreate and saveFilters
     * walk this list, and its six entries match the size check in saveFilters.
     */
    private final List<Pair<String,Integer>> filterOptions;

    public ConfigureFilterActivity() {
        super();

        filterOptions = new ArrayList<>();
        filterOptions.add(new Pair<>("newbie", R.id.newbie));
        filterOptions.add(new Pair<>("elementary", R.id.elementary));
        filterOptions.add(new Pair<>("intermediate", R.id.intermediate));
        filterOptions.add(new Pair<>("upper intermediate", R.id.upper_intermediate));
        filterOptions.add(new Pair<>("advanced", R.id.advanced));
        filterOptions.add(new Pair<>("master", R.id.master));
    }

    private void saveFilters() {
        List<String> difficulties = new ArrayList<>();
        for (Pair<String,Integer> option : filterOptions) {
            String difficulty = option.first;
            Switch switchView = findViewById(option.second);
            if (switchView.isChecked()) {
                difficulties.add(difficulty);
            }
        }

        // With every difficulty checked, store an empty list, the same as with none checked.
        if (difficulties.size() == 6) {
            difficulties.clear();
        }
        // With a null account onCreate never assigns hideStudiedSwitch, so this return has to come
        // before that switch is read.
        if (session == null) {
            return;
        }
        boolean changed = false;
        List<String> currentFilters = session.getLevelFilters();
        if (currentFilters == null) {
            session.setLevelFilters(difficulties);
            changed = true;
        } else {
            // The lists are compared as sets, so order and duplicates don't count: stored
            // [elementary, newbie] against checked [newbie, elementary] is no change. A null
            // stored list always counts as a change, even when the new list is empty.
            HashSet<String> a = new HashSet<>(currentFilters);
            HashSet<String> b = new HashSet<>(difficulties);
            if (!a.equals(b)) {
                session.setLevelFilters(difficulties);
                changed = true;
            }
        }

        boolean hideStudied = session.getHideStudied();
        boolean studiedSwitchChecked = hideStudiedSwitch.isChecked();
        if (hideStudied != studiedSwitchChecked) {
            session.setHideStudied(studiedSwitchChecked);
            changed = true;
        }

        // Only a real change builds and passes on the intent, so backing out without edits
        // produces nothing.
        if (changed) {
            Intent intent = new Intent(getString(R.string.filter_action_lesson_filter_changed));
            LocalBroadcastManager.getInstance(this).a(intent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Both the back key and the home button (through onOptionsItemSelected) reach saveFilters
        // here.
        saveFilters();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_configure_filter);

        if (session == null) {
            return;
        }

        List<String> selectedDifficulties = session.getLevelFilters();

        // With no stored filters, the difficulty switches keep their layout defaults.
        if (selectedDifficulties != null) {
            for (Pair<String,Integer> option : filterOptions) {
                String difficulty = option.first;
                Switch switchView = findViewById(option.second);
                switchView.setChecked(selectedDifficulties.contains(difficulty));
            }
        }

        boolean hideStudiedWords = session.getHideStudied();
        hideStudiedSwitch = findViewById(R.id.hide_studied);
        hideStudiedSwitch.setChecked(hideStudiedWords);

        ActivityUtils.setUpActionBar(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
