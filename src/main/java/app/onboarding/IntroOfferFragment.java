/*
 * Final onboarding step: it waits for an introductory offer and the subscription check, optionally
 * shows the offer screen, and finishes onboarding once the user is registered. The Stage field is
 * a small state machine advanced by advanceFlow(), which re-runs on every input. Inputs are
 * page-change broadcasts, the public onOfferLoaded, onSubscriptionChecked and onRegistrationRetry
 * callbacks, the offer activity's result and a 10-second timeout. Registration is started in
 * onCreateView(), and the billing client started in onResume() reports readiness through a
 * callback that toggles the progress view.
 */
package app.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import app.cache.IntroductoryOfferCache;
import app.content2.DeviceUtils;
import app.content2.IconsKt;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.UserManager;
import org.pridara.duchinese.models.json.JsonIntroductoryOffer;
import org.pridara.duchinese.ui.views.IntroductoryOfferActivity;

import kotlin.Unit;

public class IntroOfferFragment extends OnboardingStepFragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IconsKt billingClient;
    private JsonIntroductoryOffer introOffer;
    private ActivityResultLauncher<Intent> offerLauncher;
    private IntroOfferObserver offerObserver;
    private View progressView;
    /**
     * Moves only forward. SYNCING goes to SHOWING when the offer activity is launched. SYNCING or
     * SHOWING goes to REGISTERING_USER through onRegistrationDone() or onRegistrationRetry().
     */
    private Stage stage = Stage.SYNCING_INTRODUCTORY_OFFER;
    /**
     * Set when the timeout fires before the user is registered; onRegistrationRetry() then moves
     * the stage to REGISTERING_USER.
     */
    private boolean pendingRegistration = false;
    private boolean shouldShowOffer = false;

    enum Stage {
        SYNCING_INTRODUCTORY_OFFER,
        SHOWING_INTRODUCTORY_OFFER,
        REGISTERING_USER
    }

    private void onRegistrationDone() {
        this.stage = Stage.REGISTERING_USER;
        advanceFlow();
    }

    private Unit onBillingReady(Boolean bool) {
        setProgressHidden(bool.booleanValue());
        return null;
    }

    private void onRegistrationResult(ActivityResult activityResult) {
        // Result code 1001 or 0 moves on to registration; any other code leaves the stage at
        // SHOWING_INTRODUCTORY_OFFER, where advanceFlow() does nothing.
        if (activityResult.getResultCode() == 1001 || activityResult.getResultCode() == 0) onRegistrationDone();
    }

    private void setProgressHidden(boolean hidden) {
        if (getContext() == null) return;
        View view = this.progressView;
        if (view == null) return;
        view.setVisibility(hidden ? View.GONE : View.VISIBLE);
        this.progressView.requestLayout();
    }

    private void registerOfferLauncher() {
        this.offerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                activityResult -> IntroOfferFragment.this.onRegistrationResult(activityResult));
    }

    private void launchIntroOffer() {
        Intent intent = new Intent(getContext(), IntroductoryOfferActivity.class);
        this.offerLauncher.launch(intent);
        requireActivity().overridePendingTransition(R.anim.offer_open, R.anim.offer_fade_out);
    }

    private void onSyncTimeout() {
        // Runs 10 seconds after the view is created and acts only while still syncing, so it is a
        // no-op once the offer was shown or registration began.
        if (getContext() == null || stage != Stage.SYNCING_INTRODUCTORY_OFFER) return;
        if (UserManager.isSubscribed(getContext())) IntroductoryOfferCache.getInstance(getContext()).clearOffer();
        // A registered user proceeds at once; otherwise pendingRegistration defers the move until
        // onRegistrationRetry(). The pending offer request is cancelled in both cases.
        if (getUserModel().isRegistered())
            onRegistrationDone();
        else
            this.pendingRegistration = true;
        getUserModel().cancelIntroOfferRequest();
    }

    private void advanceFlow() {
        FragmentActivity activity = getActivity();
        if (activity == null || getUserModel() == null) return;

        switch (stage) {
            case SYNCING_INTRODUCTORY_OFFER:
                // A subscribed user skips the offer: onRegistrationDone() sets REGISTERING_USER
                // and re-enters advanceFlow(), which finishes at once if the user is already
                // registered.
                if (UserManager.isSubscribed(activity)) {
                    onRegistrationDone();
                    return;
                }

                // Waits until an offer is loaded and shouldShowOffer is true (isReceiptVerifying()
                // was false); until then the stage stays SYNCING and the timeout can take over.
                if (this.introOffer != null && this.shouldShowOffer) {
                    if (this.introOffer.shouldShow()) {
                        launchIntroOffer();
                        // With no case for SHOWING_INTRODUCTORY_OFFER, later calls are ignored
                        // until the activity result arrives.
                        stage = Stage.SHOWING_INTRODUCTORY_OFFER;
                        return;
                    } else {
                        onRegistrationDone();
                    }
                }

                break;
            case REGISTERING_USER:
                // If the user is not yet registered, nothing happens here, and a later call, such
                // as one from onRegistrationRetry(), checks again.
                if (getUserModel().isRegistered()) {
                    notifyFinished();
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the pending timeout, so onSyncTimeout() cannot run after the view is gone.
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        IntroOfferObserver observer = this.offerObserver;
        if (observer == null) return;
        observer.stopObserving();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() == null) return;

        IconsKt iconsKt = new IconsKt(getContext());
        this.billingClient = iconsKt;
        // Paired with stop() in onStop.
        iconsKt.start(this::onBillingReady);
    }

    @Override
    public void onStop() {
        super.onStop();
        IconsKt iconsKt = this.billingClient;
        if (iconsKt == null) return;
        iconsKt.stop();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        this.progressView = view.findViewById(R.id.progress);
        if (getContext() != null)
            setProgressHidden(DeviceUtils.isNetworkAvailable(getContext()));

        this.handler.postDelayed(this::onSyncTimeout, 10_000L);
    }

    @Override
    protected void onPageChanged() {
        advanceFlow();
    }

    public void onOfferLoaded() {
        this.introOffer = getUserModel().getIntroductoryOffer();
        advanceFlow();
    }

    public void onSubscriptionChecked() {
        this.shouldShowOffer = !getUserModel().isReceiptVerifying();
        advanceFlow();
    }

    public void onRegistrationRetry() {
        if (this.pendingRegistration)
            this.stage = Stage.REGISTERING_USER;
        advanceFlow();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Started here and stopped in onDetach.
        this.offerObserver = new IntroOfferObserver(this);
        offerObserver.startObserving();

        // Seeds both fields so advanceFlow() can act on an offer or verification state that is
        // already known before any callback arrives.
        this.introOffer = getUserModel().getIntroductoryOffer();
        this.shouldShowOffer = !getUserModel().isReceiptVerifying();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.onboarding_registration, viewGroup, false);
        getUserModel().register();
        registerOfferLauncher();
        return inflate;
    }
}
