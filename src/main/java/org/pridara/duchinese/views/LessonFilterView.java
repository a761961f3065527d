/*
 * Shows a one-line summary of the user account's lesson filters and passes filter-button taps to a
 * listener. The summary keeps only the known level names, in a fixed order, turns them into
 * localized labels, and puts "Not studied" first when that filter is on. getCurrentState builds a
 * compact key from the same settings. updateFilterText writes to the text view that
 * onFinishInflate looks up, so it depends on inflation having finished.
 */
package org.pridara.duchinese.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.data.UserAccount;

/**
 * Shows the active lesson filters and a button to change them.
 */
public class LessonFilterView extends LinearLayout {

    public interface FilterListener {
        void onFilterClicked();
    }

    private TextView activeFiltersText;

    public LessonFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The listener is read at tap time, so setListener can be called after inflation.
        findViewById(R.id.filter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterListener != null) {
                    filterListener.onFilterClicked();
                }
            }
        });
        activeFiltersText = findViewById(R.id.active_filters);
        // Fills in the summary as soon as the text view is available.
        updateFilterText();
    }

    private FilterListener filterListener;

    public void setListener(FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    public void updateFilterText() {
        UserAccount account = UserAccount.getInstance(getContext());

        if (account != null) {
            List<String> levels = account.getFilterLevels();
            Boolean includeNotStudied = account.getFilterNotStudied();
            // When the account has no level list, buildFilterText returns null and the text view
            // is cleared.
            activeFiltersText.setText(buildFilterText(levels, includeNotStudied));
        }
    }

    /**
     * Example: levels ["master", "newbie", "x"] with not-studied on give "newbie|master|HS". With
     * no levels but not-studied on, the result is "|HS"; with no account, it is empty.
     */
    public String getCurrentState() {
        StringBuilder builder = new StringBuilder();
        UserAccount account = UserAccount.getInstance(getContext());
        if (account != null) {
            if (account.getFilterLevels() != null) {
                builder.append(TextUtils.join("|", filterKnownLevels(account.getFilterLevels())));
            }
            if (account.getFilterNotStudied()) {
                builder.append("|HS");
            }
        }
        return builder.toString();
    }

    private String buildFilterText(List<String> levels, boolean includeNotStudied) {
        // With no level list, nothing is shown, even when the not-studied filter is on.
        if (levels == null) {
            return null;
        }

        List<String> localizedLevels = new ArrayList<>();
        if (includeNotStudied) {
            // This label comes from a fixed string, not a resource, unlike the level labels.
            localizedLevels.add(0, "Not studied");
        }

        for (String level : localizeLevels(filterKnownLevels(levels))) {
            localizedLevels.add(level);
        }
        return TextUtils.join(", ", localizedLevels);
    }

    /**
     * Keeps the known level names in a fixed order, whatever the input order, and drops duplicates
     * and unknown names. For example, ["advanced", "newbie", "newbie", "foo"] becomes ["newbie",
     * "advanced"].
     */
    private List<String> filterKnownLevels(List<String> levels) {
        List<String> knownLevels = new ArrayList<>(levels.size());
        if (levels.contains("newbie")) {
            knownLevels.add("newbie");
        }
        if (levels.contains("elementary")) {
            knownLevels.add("elementary");
        }
        if (levels.contains("intermediate")) {
            knownLevels.add("intermediate");
        }
        if (levels.contains("upper intermediate")) {
            knownLevels.add("upper intermediate");
        }
        if (levels.contains("advanced")) {
            knownLevels.add("advanced");
        }
        if (levels.contains("master")) {
            knownLevels.add("master");
        }
        return knownLevels;
    }

    /**
     * Maps each known level name to its string resource; unknown names would be skipped, but
     * callers pass only filtered lists.
     */
    private List<String> localizeLevels(List<String> levels) {
        List<String> localizedLevels = new ArrayList<>(levels.size());
        for (String level : levels) {
            if (level.equals("newbie")) {
                localizedLevels.add(getContext().getString(R.string.configure_level_newbie));
            } else if (level.equals("elementary")) {
                localizedLevels.add(getContext().getString(R.string.configure_level_elementary));
            } else if (level.equals("intermediate")) {
                localizedLevels.add(getContext().getString(R.string.configure_level_intermediate));
            } else if (level.equals("upper intermediate")) {
                localizedLevels.add(getContext().getString(R.string.configure_level_upper_intermediate));
            } else if (level.equals("advanced")) {
                localizedLevels.add(getContext().getString(R.string.configure_level_advanced));
            } else if (level.equals("master")) {
                localizedLevels.add(getContext().getString(R.string.configure_level_master));
            }
        }
        return localizedLevels;
    }
}
