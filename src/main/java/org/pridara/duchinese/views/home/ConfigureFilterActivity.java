/*
 * Screen where the user picks which lesson levels to show and whether to hide studied lessons.
 * onCreate copies the stored filter from UserSession into one switch per level and into the
 * hide-studied switch. Leaving by the back key or the up button runs applyFilters. It reads the
 * switches back, writes only the values that differ from the store, and sends a filter-changed
 * intent if anything was written. The level names and switch ids live together in filterOptions,
 * so reading and writing walk the same pairs.
 */
package org.pridara.duchinese.views.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.pridara.duchinese.R;

import pf.UserSession;

import u3.a_2;

import zf.Analytics;

public class ConfigureFilterActivity extends AppCompatActivity {

	private UserSession filterStore;

	/**
	 * Pairs each stored level name with the id of its switch. Both onCreate and applyFilters
	 * iterate it, and applyFilters compares against its size of six to detect that every level is
	 * selected.
	 */
	private final List<Pair<String, Integer>> filterOptions = new ArrayList<>();
	{
		filterOptions.add(new Pair<>("newbie", R.id.newbie));
		filterOptions.add(new Pair<>("elementary", R.id.elementary));
		filterOptions.add(new Pair<>("intermediate", R.id.intermediate));
		filterOptions.add(new Pair<>("upper intermediate", R.id.upper_intermediate));
		filterOptions.add(new Pair<>("advanced", R.id.advanced));
		filterOptions.add(new Pair<>("master", R.id.master));
	}

	private Switch hideStudiedSwitch;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		applyFilters();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configure_filter);

		filterStore = UserSession.getInstance(this);
		// Without a session nothing is bound and hideStudiedSwitch stays null; applyFilters then
		// returns early on the same check.
		if(filterStore == null) {
			return;
		}

		List<String> filterLevels = filterStore.getLevelFilter();
		// A null stored filter leaves every level switch at its layout default. Otherwise a switch
		// is on only when its name is in the list, so a stored empty list shows all switches off.
		if(filterLevels != null) {
			for(Pair<String, Integer> option : filterOptions) {
				String filter = option.first;
				Switch filterSwitch = findViewById(option.second);
				filterSwitch.setChecked(filterLevels.contains(filter));
			}
		}

		boolean hideStudied = filterStore.getHideStudied();
		hideStudiedSwitch = findViewById(R.id.hide_studied);
		hideStudiedSwitch.setChecked(hideStudied);

		Analytics.trackScreen(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar up arrow takes the same path as the back key, so filters are applied either
		// way.
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void applyFilters() {
		if(filterStore == null) {
			return;
		}
		List<String> newFilterLevels = new ArrayList<>();
		for(Pair<String, Integer> option : filterOptions) {
			String filter = option.first;
			Switch filterSwitch = this.findViewById(option.second);
			if(filterSwitch.isChecked()) {
				newFilterLevels.add(filter);
			}
		}
		// All levels selected is stored as no filter
		if(newFilterLevels.size() == filterOptions.size()) {
			// With all six switches on, the list becomes empty, which is the same value produced
			// when none are on.
			newFilterLevels.clear();
		}

		boolean hasChangedFilters;
		List<String> oldFilterLevels = filterStore.getLevelFilter();
		// With no stored filter, the new list is always written and counted as a change, even when
		// it is empty.
		if(oldFilterLevels == null) {
			hasChangedFilters = true;
			filterStore.setLevelFilter(newFilterLevels);
		} else {
			// Comparing as sets ignores order and duplicates, so ["advanced","newbie"] equals
			// ["newbie","advanced"] and is not rewritten.
			Set<String> oldFilterSet = new HashSet<>(oldFilterLevels);
			Set<String> newFilterSet = new HashSet<>(newFilterLevels);
			if(oldFilterSet.equals(newFilterSet)) {
				hasChangedFilters = false;
			} else {
				hasChangedFilters = true;
				filterStore.setLevelFilter(newFilterLevels);
			}
		}

		boolean oldHideStudied = filterStore.getHideStudied();
		boolean newHideStudied = hideStudiedSwitch.isChecked();
		if(oldHideStudied != newHideStudied) {
			hasChangedFilters = true;
			filterStore.setHideStudied(newHideStudied);
		}

		// One intent covers both level and hide-studied changes. Its action comes from a string
		// resource and it is handed to a_2.b(this).d. Nothing is sent when the stored values
		// already matched.
		if(hasChangedFilters) {
			Intent intent = new Intent(getString(R.string.filter_action_lesson_filter_changed));
			a_2.b(this).d(intent);
		}
	}
}
