package app.onboarding;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.pridara.duchinese.R;

import core.PermissionHelper;

/**
 * The introduction's notification step (API 33 and up): asks for the notification permission, or
 * moves on without it.
 */
public class NotificationFragment extends OnboardingStepFragment {

    @Override // app.onboarding.OnboardingStepFragment
    protected void onPageChanged() {
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.onboarding_notification, viewGroup, false);
        // Whatever the user answers, the introduction goes on.
        view.findViewById(R.id.allowButton).setOnClickListener(v ->
                PermissionHelper.request(Manifest.permission.POST_NOTIFICATIONS, granted -> {
                    goNext();
                    return kotlin.Unit.INSTANCE;
                }));
        view.findViewById(R.id.noThanksButton).setOnClickListener(v -> goNext());
        return view;
    }
}
