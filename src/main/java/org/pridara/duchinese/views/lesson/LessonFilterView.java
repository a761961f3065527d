/*
 * Shows the user's lesson filter, meaning the chosen levels and the hide-studied flag from the
 * current UserSession, as a short line of active filters and an optional longer summary sentence.
 * filterKnownLevels reduces levels to six known ids in a fixed order before they are shown or
 * turned into a state string, so unknown ids drop out and the order does not depend on the
 * session's list. onFinishInflate finds the active-filters view and must run before
 * updateFilterText, which setMessageView also calls. Taps on the filter button go to the listener,
 * if one is set.
 */
package org.pridara.duchinese.views.lesson;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.R;

import user.UserSession;

public class LessonFilterView extends LinearLayout {
    private TextView activeFiltersView;
    private TextView messageView;
    private FilterListener listener;

    public LessonFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null levels give null text even when hideStudied is set; example: levels ["master",
     * "newbie"] with hideStudied gives "Not studied, " then the localized newbie and master
     * labels, comma-separated.
     */
    private String formatActiveFilters(List<String> filterLevels, boolean hideStudied) {
        if(filterLevels == null) {
            return null;
        }

        List<String> allLevels = new ArrayList<>();

        if(hideStudied) {
            allLevels.add(0, "Not studied");
        }

        allLevels.addAll(localizeLevels(filterKnownLevels(filterLevels)));
        return TextUtils.join(", ", allLevels);
    }

    /**
     * Uses raw level ids, not localized labels; example: ["advanced", "newbie", "elementary"] with
     * hideStudied gives "Showing not studied newbie, elementary and advanced lessons.", and
     * ["newbie"] alone gives "Showing newbie lessons."
     */
    private String formatSummary(List<String> filterLevels, boolean hideStudied) {
        if(filterLevels == null || filterLevels.size() == 0) {
            if(hideStudied) {
                return "Showing all not studied lessons.";
            } else {
                return "Showing all lessons.\nUse the filter above to only show lessons of a certain level or hide studied lessons.";
            }
        } else {
            StringBuilder summary = new StringBuilder("Showing ");

            if(hideStudied) {
                summary.append("not studied ");
            }

            List<String> allLevels = filterKnownLevels(filterLevels);
            int length = allLevels.size();
            int lastPos = length - 1;

            for(int i=0; i < length; i++) {
                String level = allLevels.get(i);


                // The last item of two or more gets " and ", every other non-first item gets ", ",
                // and the first gets no separator.
                if(i == lastPos && length > 1) {
                    summary.append(" and ");
                } else if(i != 0) {
                    summary.append(", ");
                }

                summary.append(level);
            }

            summary.append(" lessons.");

            return summary.toString();
        }
    }

    /**
     * Walks the fixed level order, not the input, so ["master", "newbie", "unknown"] becomes
     * ["newbie", "master"].
     */
    private List<String> filterKnownLevels(List<String> filterLevels) {
        List<String> correctOrder = new ArrayList<>(filterLevels.size());
        if(filterLevels.contains("newbie")) {
            correctOrder.add("newbie");
        }
        if(filterLevels.contains("elementary")) {
            correctOrder.add("elementary");
        }
        if(filterLevels.contains("intermediate")) {
            correctOrder.add("intermediate");
        }
        if(filterLevels.contains("upper intermediate")) {
            correctOrder.add("upper intermediate");
        }
        if(filterLevels.contains("advanced")) {
            correctOrder.add("advanced");
        }
        if(filterLevels.contains("master")) {
            correctOrder.add("master");
        }
        return correctOrder;
    }

    /**
     * Ids outside the six known levels are skipped; callers pass the output of filterKnownLevels,
     * so none remain.
     */
    private List<String> localizeLevels(List<String> filterLevels) {
        List<String> localLevels = new ArrayList<>(filterLevels.size());
        for(String levelId:filterLevels) {
            if(levelId.equals("newbie")) {
                localLevels.add(getContext().getString(R.string.configure_level_newbie));
            } else if(levelId.equals("elementary")) {
                localLevels.add(getContext().getString(R.string.configure_level_elementary));
            } else if(levelId.equals("intermediate")) {
                localLevels.add(getContext().getString(R.string.configure_level_intermediate));
            } else if(levelId.equals("upper intermediate")) {
                localLevels.add(getContext().getString(R.string.configure_level_upper_intermediate));
            } else if(levelId.equals("advanced")) {
                localLevels.add(getContext().getString(R.string.configure_level_advanced));
            } else if(levelId.equals("master")) {
                localLevels.add(getContext().getString(R.string.configure_level_master));
            }
        }

        return localLevels;
    }

    public void updateFilterText() {
        UserSession session = UserSession.getCurrent(getContext());
        if(session != null) {
            List<String> levels = session.getFilterLevels();
            Boolean hideStudied = session.getHideStudied();
            activeFiltersView.setText(formatActiveFilters(levels, hideStudied));
            // The message view is optional and only gets text once setMessageView has supplied it.
            if(messageView != null) {
                messageView.setText(formatSummary(levels, hideStudied));
            }
        }
    }

    /**
     * Example: levels ["elementary", "newbie"] with hideStudied give "newbie|elementary|HS"; null
     * levels with hideStudied give "|HS"; no session gives an empty string.
     */
    public String getCurrentState() {
        StringBuilder state = new StringBuilder();
        UserSession session = UserSession.getCurrent(getContext());
        if(session != null) {
            if (session.getFilterLevels() != null) {
                state.append(TextUtils.join("|", filterKnownLevels(session.getFilterLevels())));
            }

            if(session.getHideStudied()) {
                state.append("|HS");
            }
        }

        return state.toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        findViewById(R.id.filter_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getListener(LessonFilterView.this) != null) getListener(LessonFilterView.this).onFilterClick();
            }
        });

        activeFiltersView = (TextView) findViewById(R.id.active_filters);

        updateFilterText();
    }

    static FilterListener getListener(LessonFilterView lessonFilterView) {
        return lessonFilterView.listener;
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    public void setMessageView(TextView messageView) {
        this.messageView = messageView;
        updateFilterText();
    }

    public interface FilterListener {
        public void onFilterClick();
    }

}
