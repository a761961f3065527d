/*
 * Onboarding page offering two reading-mode options and a Next button that stays disabled until
 * one is tapped. Each tap highlights the tapped view, stores the matching value through
 * AppPreferences, resets sync on the user model, enables Next and, when BooleanFlags.isDebugOff()
 * is true, logs the chosen mode. Next hands control to the pager's next-listener.
 */
package app.onboarding;

import app.content2.Analytics;
import app.resources.BooleanFlags;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.AppPreferences;
import org.pridara.duchinese.models.UserManager;

public class CharsetFragment extends OnboardingStepFragment {
    /**
     * optionIds and optionValues are parallel: tapping the view with id optionIds[i] stores
     * optionValues[i], so both arrays must keep the same length and order.
     */
    private final int[] optionIds = new int[]{R.id.option0, R.id.option1};
    private final String[] optionValues = new String[]{"0", "1"};
    private View selectedView;

    private void onNextClicked(View view) {
        goNext();
    }

    private void onOptionClicked(int index, Button button, View view) {
        selectView(view);
        saveOption(this.optionValues[index]);
        button.setEnabled(true);
        if (BooleanFlags.isDebugOff()) {
            // Index 1 is logged as KANJI and index 0 as KANA.
            Analytics.logChooseReadingMode(index == 1 ? Analytics.ReadingMode.KANJI : Analytics.ReadingMode.KANA);
        }
    }

    private void saveOption(String optionValue) {
        // While getActivity() returns null the choice is dropped, yet the button is still enabled.
        if (getActivity() != null) {
            AppPreferences.requireInstance().setCharacterSetMode(optionValue);
            UserManager userModel = getUserModel();
            if (userModel != null) {
                userModel.resetSync();
            }
        }
    }

    /**
     * Keeps at most one option highlighted: the previous view is cleared before the new one is
     * marked, and tapping the same option again clears and re-sets it.
     */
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
        View rootView = layoutInflater.inflate(R.layout.onboarding_charset, viewGroup, false);
        (button = (Button) rootView.findViewById(R.id.nextButton)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                CharsetFragment.this.onNextClicked(view);
            }
        });
        int length = this.optionIds.length;
        for (int i = 0; i < length; i++) {
            // A per-iteration copy of i that each listener captures, so option i always saves
            // optionValues[i].
            int index = i;
            rootView.findViewById(this.optionIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    CharsetFragment.this.onOptionClicked(index, button, view);
                }
            });
        }
        return rootView;
    }
}
