package app.onboarding;

import J8.N_2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.p_2;

import app.cache.IntroductoryOfferCache;
import app.content2.DeviceUtils;
import app.content2.IconsKt;

import f.a_2;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.UserManager;
import org.pridara.duchinese.models.json.JsonIntroductoryOffer;
import org.pridara.duchinese.ui.views.IntroductoryOfferActivity;

public class IntroOfferFragment extends OnboardingStepFragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IconsKt billingClient;
    private JsonIntroductoryOffer introOffer;
    private f.c_2<Intent> offerLauncher;
    private IntroOfferObserver offerObserver;
    private View progressView;
    /**
     * Moves from SYNCING to SHOWING or REGISTERING. SHOWING leaves only through the offer
     * activity's result, and REGISTERING ends in notifyFinished once the user is registered.
     */
    private Stage stage = Stage.SYNCING_INTRODUCTORY_OFFER;
    /**
     * Set when the timeout fires before registration; onRegistrationRetry then moves the flow to
     * REGISTERING.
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

    private N_2 onBillingReady(Boolean bool) {
        // true hides the progress view and false shows it.
        setProgressHidden(bool.booleanValue());
        return null;
    }

    private void onRegistrationResult(a_2 activityResult) {
        // Result codes 1001 and 0 both end the offer. Any other code leaves the stage at SHOWING.
        if (activityResult.b() == 1001 || activityResult.b() == 0) onRegistrationDone();
    }

    private void setProgressHidden(boolean hidden) {
        if (u0() == null) return;
        View view = this.progressView;
        if (view == null) return;
        view.setVisibility(hidden ? View.GONE : View.VISIBLE);
        this.progressView.requestLayout();
    }

    private void registerOfferLauncher() {
        this.offerLauncher = v2(
                new g.d_2(),
                activityResult -> IntroOfferFragment.this.onRegistrationResult(activityResult));
    }

    private void launchIntroOffer() {
        Intent intent = new Intent(u0(), IntroductoryOfferActivity.class);
        this.offerLauncher.a(intent);
        // Called right after launching, so the animations apply to that transition.
        o0().overridePendingTransition(R.anim.offer_open, R.anim.offer_fade_out);
    }

    private void onSyncTimeout() {
        // Only acts while still syncing, so a late timeout after the offer or registration has
        // started does nothing.
        if (u0() == null || stage != Stage.SYNCING_INTRODUCTORY_OFFER) return;
        if (UserManager.isSubscribed(u0())) IntroductoryOfferCache.getInstance(u0()).clearOffer();
        // Without registration the flow waits for onRegistrationRetry.
        if (getUserModel().isRegistered())
            onRegistrationDone();
        else
            this.pendingRegistration = true;
        getUserModel().cancelIntroOfferRequest();
    }

    private void advanceFlow() {
        p_2 activity = o0();
        if (activity == null || getUserModel() == null) return;

        // SHOWING_INTRODUCTORY_OFFER has no case, so callbacks and page changes are ignored while
        // the offer is open.
        switch (stage) {
            case SYNCING_INTRODUCTORY_OFFER:
                if (UserManager.isSubscribed(activity)) {
                    onRegistrationDone();
                    return;
                }

                // Needs both a loaded offer and shouldShowOffer; otherwise it stays syncing until
                // another callback or the timeout.
                if (this.introOffer != null && this.shouldShowOffer) {
                    if (this.introOffer.shouldShow()) {
                        launchIntroOffer();
                        // Set right after launching, so later advanceFlow calls fall into SHOWING
                        // and cannot launch the offer twice.
                        stage = Stage.SHOWING_INTRODUCTORY_OFFER;
                        return;
                    } else {
                        // onRegistrationDone has already re-entered advanceFlow in REGISTERING, so
                        // this just breaks.
                        onRegistrationDone();
                    }
                }

                break;
            case REGISTERING_USER:
                if (getUserModel().isRegistered()) {
                    notifyFinished();
                }
                break;
        }
    }

    @Override
    public void C1() {
        super.C1();
        // Drops the pending 10-second timeout so it cannot fire after this point.
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void D1() {
        super.D1();
        IntroOfferObserver observer = this.offerObserver;
        if (observer == null) return;
        observer.stopObserving();
    }

    @Override
    public void Q1() {
        super.Q1();
        if (u0() == null) return;

        IconsKt iconsKt = new IconsKt(u0());
        this.billingClient = iconsKt;
        // Paired with stop() in T1.
        iconsKt.start(this::onBillingReady);
    }

    @Override
    public void T1() {
        super.T1();
        IconsKt iconsKt = this.billingClient;
        if (iconsKt == null) return;
        iconsKt.stop();
    }

    @Override
    public void U1(View view, Bundle bundle) {
        super.U1(view, bundle);

        this.progressView = view.findViewById(R.id.progress);
        if (u0() != null)
            setProgressHidden(DeviceUtils.isNetworkAvailable(u0()));

        // Syncing gets 10_000 ms, i.e. 10 seconds, before onSyncTimeout decides.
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
        // The offer is held back while a receipt is still verifying.
        this.shouldShowOffer = !getUserModel().isReceiptVerifying();
        advanceFlow();
    }

    public void onRegistrationRetry() {
        if (this.pendingRegistration)
            this.stage = Stage.REGISTERING_USER;
        advanceFlow();
    }

    @Override
    public void s1(Context context) {
        super.s1(context);
        // Started here and stopped in D1.
        this.offerObserver = new IntroOfferObserver(this);
        offerObserver.startObserving();

        this.introOffer = getUserModel().getIntroductoryOffer();
        this.shouldShowOffer = !getUserModel().isReceiptVerifying();
    }

    @Override
    public View z1(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.onboarding_registration, viewGroup, false);
        // register() runs every time the view is created.
        getUserModel().register();
        // launchIntroOffer relies on offerLauncher being assigned here first.
        registerOfferLauncher();
        return inflate;
    }
}
