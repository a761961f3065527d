/*
 * Onboarding page where the user picks one of four levels. Tapping an option highlights it, writes
 * the level to the user model, resets sync, logs the choice and enables the Next button, which
 * passes control to the pager's next-listener. The current highlight is tracked in selectedView,
 * so at most one option is selected.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.UserManager;

import app.content2.Analytics;

public class LevelFragment extends OnboardingStepFragment {
    /**
     * Parallel to optionValues: the view with id optionIds[i] stores optionValues[i]. For example,
     * tapping level_intermediate (index 2) saves "intermediate".
     */
    private final int[] optionIds = new int[]{R.id.level_newbie, R.id.level_beginner, R.id.level_intermediate, R.id.level_advanced};
    private final String[] optionValues = new String[]{"newbie", "beginner", "intermediate", "advanced"};
    private View selectedView;

    private void onNextClicked(View view) {
        goNext();
    }

    private void onLevelClicked(int index, Button button, View view) {
        selectView(view);
        saveLevel(this.optionValues[index]);
        button.setEnabled(true);
    }

    /**
     * Without a user model the level is not stored, but Analytics.logChooseLevel still runs, so
     * the choice is logged either way.
     */
    private void saveLevel(String level) {
        UserManager userModel = getUserModel();
        if (userModel != null) {
            userModel.setLevel(level);
            userModel.resetSync();
        }
        Analytics.logChooseLevel(level);
    }

    private void selectView(View view) {
        View previousView = this.selectedView;
        if (previousView != null) {
            previousView.setSelected(false);
        }
        this.selectedView = view;
        view.setSelected(true);
    }

    @Override // app.onboarding.OnboardingStepFragment
    protected void onPageChanged() {
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Button button;
        View rootView = layoutInflater.inflate(R.layout.onboarding_level, viewGroup, false);
        (button = (Button) rootView.findViewById(R.id.nextButton)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                LevelFragment.this.onNextClicked(view);
            }
        });
        int length = this.optionIds.length;
        for (int i = 0; i < length; i++) {
            // A per-iteration copy of i that each listener captures, so every option reports its
            // own index.
            int index = i;
            rootView.findViewById(this.optionIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    LevelFragment.this.onLevelClicked(index, button, view);
                }
            });
        }
        return rootView;
    }
}
