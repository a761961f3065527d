/*
 * Runs the home screen: promotions from a "my page" API response, read statistics in a child
 * StatisticsFragment, a sign-up prompt, a time-limited discount offer and a weekly goal compose
 * view. onResume first shows the cached response, then loads a fresh one or reloads when the last
 * load is an hour old. The single in-flight request is kept in pendingRequest and, on error,
 * resent through the Handler after a delay. On success it is cached, timestamped and used to
 * record subscription state. A process-wide lifecycle observer repeats the statistics and
 * staleness checks when the app returns to the foreground.
 */
package org.pridara.duchinese.ui.fragments.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ComposeView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.UserManager;
import org.pridara.duchinese.models.json.JsonReadStatistics;
import org.pridara.duchinese.models.json.MyPageResponse;
import org.pridara.duchinese.models.json.Promotion;
import org.pridara.duchinese.ui.fragments.statistics.StatisticsFragment;
import org.pridara.duchinese.ui.views.IntroductoryOfferActivity;
import org.pridara.duchinese.ui.views.home.LimitDiscountOfferView;
import org.pridara.duchinese.ui.views.subscription.PromotionWebActivity;
import org.pridara.duchinese.ui.views.settings.UserSignUpActivity;
import org.pridara.duchinese.ui.views.subscription.PromotionView;
import org.pridara.duchinese.ui.views.subscription.PromotionWebActivity;

import app.chart.ChartMode;
import app.content2.Analytics;
import app.content2.DeepLinkHelper;
import app.content2.JsonMapper;
import app.content2.Logger2;

import app.cache.ReadingSessionSync;
import app.cache.ReadStatisticsStore;
import cache.ResponseCache;
import app.cache.IntroductoryOfferCache;
import app.cache.StudySessionStore;
import app.cache.UserPreferenceStore;
import app.cache.WeeklyGoalSync;

import app.goals.WeeklyGoalViewModel;
import app.goals.WeeklyGoalViewModelFactory;

import app.net.ApiClient;
import app.net.JsonNodeRequest;

import logging.ClientLogger;

public class HomeFragment extends Fragment {

    private ComposeView composeView;
    private PromotionView promotionView;
    private View signUpPrompt;
    private LimitDiscountOfferView limitDiscountOffer;
    private StatisticsFragment statisticsFragment;
    private ReadStatisticsStore statisticsStore;

    /**
     * Stays true until the first response arrives. Together with the cache, it decides in onResume
     * between a full load and a staleness check, and it survives recreation through the saved
     * state.
     */
    private boolean firstLoad = true;
    /**
     * Subscription flag from the last parsed response, compared in onSubscriptionStatusChanged
     * with the app-wide value.
     */
    private boolean subscribed;

    /**
     * Failures since the last reloadMyPage, which resets it to 0. It is passed to
     * ApiClient.retryTimeout to choose the retry delay.
     */
    private int retryCount = 0;
    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the
     * fragment. Retries are posted here, and reloadMyPage removes them all.
     */
    private final Handler handler = new Handler();
    private class ReloadRunnable implements Runnable {
        @Override
        public void run() {
            // Resends whatever pendingRequest holds when the runnable runs. It does nothing if the
            // fragment is detached or the request has already been cleared by a success or a
            // reload.
            if (getActivity() == null || pendingRequest == null) {
                return;
            }
            ApiClient.getInstance(getContext()).addToRequestQueue(pendingRequest);
        }
    };
    /**
     * Non-null while a load is in flight or waiting for a retry. reloadIfStale will not start
     * another load while it is set.
     */
    private JsonNodeRequest pendingRequest;

    // The last time (in epoch time seconds) we loaded
    private long lastLoadTime = 0;

    // Cached to know what state to restore to
    private ChartMode statisticsViewState = ChartMode.BASIC;

    /**
     * Created in onAttach and stopped in onDestroy.
     */
    private HomeActionsProvider notificationObserver;


    public HomeFragment() {
        // Registered here and removed in onDestroy, so the observer lives across view recreation
        // rather than with one view.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(resumeObserver);
    }

    private LifecycleObserver resumeObserver = new LifecycleObserver() {
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        void onResume() {
            // Needed because the process-wide observer can fire while the fragment is detached.
            if (getActivity() == null) {
                return;
            }

            applyStatistics();
            reloadIfStale();
            updateSignUpPrompt();
        }
    };

    /**
     * Builds a GET to documents/my_page with format_version 3. It adds the tracking id as "t" when
     * one exists, and the user's uuid and token only for registered users. Nothing is sent if the
     * fragment is detached.
     */
    private void loadMyPage() {
        if (this.getActivity() == null) {
            return;
        }

        UserManager userManager = UserManager.getInstance(this.getActivity());

        final ApiClient client = ApiClient.getInstance(getContext());

        Uri.Builder builder = client.buildApiUri()
                .appendEncodedPath("documents/my_page")
                .appendQueryParameter("format_version", "3");

        String trackingId = ClientLogger.getTrackingId(getActivity());
        if (trackingId != null) {
            builder.appendQueryParameter("t", trackingId);
        }

        if (userManager.isRegistered()) {
            builder.appendQueryParameter("user[uuid]", userManager.getUuid());
            builder.appendQueryParameter("user[token]", userManager.getToken());
        }

        JsonNodeRequest request = new JsonNodeRequest(Request.Method.GET, builder.toString(),
            node -> HomeFragment.this.onMyPageLoaded(node),
            error -> HomeFragment.this.onLoadError(error)
        ) {
            // High priority lets the Volley queue serve this request ahead of normal-priority
            // ones.
            @Override
            public Priority getPriority() {
                return Priority.HIGH;
            }
        };

        // Stored before it is queued so that retries can resend it and reloadMyPage can cancel it.
        this.pendingRequest = request;
        client.addToRequestQueue(request);
    }

    private void onLoadError(VolleyError error) {
        // The error is not read, so onMyPageLoaded can pass null after a parse failure. After the
        // first failure retryTimeout receives 1, after the second 2, and so on.
        retryCount++;
        handler.postDelayed(new ReloadRunnable(), ApiClient.retryTimeout(retryCount));
    }

    private void onMyPageLoaded(JsonNode data) {
        if (this.getContext() == null) {
            return;
        }

        // Cleared before parsing, so even an unreadable response counts as the first load being
        // done.
        if (firstLoad) {
            firstLoad = false;
        }

        MyPageResponse response = null;
        try {
            response = JsonMapper.reader()
                    .forType(MyPageResponse.class)
                    .readValue(data);
        } catch (IOException e) {
            Logger2.logException(e);
            // pendingRequest is left set here, so the same request is resent after the retry
            // delay.
            onLoadError(null);
            return;
        }

        // Cleared only after a successful parse, which lets reloadIfStale trigger again later.
        pendingRequest = null;

        // Kept in seconds to match the 3600-second comparison in reloadIfStale.
        lastLoadTime = System.currentTimeMillis()/1000;

        applyMyPageResponse(response);
        // Cached so the next onResume can show promotions before the network answers.
        ResponseCache.getInstance(getContext()).put(ResponseCache.CacheKey.MyPage, response);

        subscribed = response.isSubscribed();

        // Also stored app-wide; updateDiscountOffer and onSubscriptionStatusChanged read that
        // stored value.
        UserManager.setSubscribed(getContext(), response.isSubscribed());
    }

    /**
     * Any stored study session marks the user as no longer new. Returns false while detached.
     */
    private boolean hasStudySessions() {
        if (getContext() == null) {
            return false;
        }
        StudySessionStore store = StudySessionStore.from(getContext());
        return !store.getAllSessions().isEmpty();
    }

    private void onPromotionClicked(Promotion item) {
        // Promotions without a link do nothing and are not logged.
        if (item.getLinkUrl() == null) {
            return;
        }

        Analytics.logPromotionViewed(item.getId());

        String url = item.getLinkUrl();

        // Checks run in order: deep link, Android campaign, external link, then the in-app web
        // page. The deep-link intent is limited to this app's package. If nothing in the app
        // resolves it, the link opens in the in-app web page instead.
        if (getContext() != null && DeepLinkHelper.INSTANCE.isDeepLink(getContext(), url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage(requireContext().getPackageName());

            if (intent.resolveActivity(requireContext().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Intent webIntent = new Intent(getActivity(), PromotionWebActivity.class);
                webIntent.putExtra("Url", url);
                webIntent.putExtra("Title", item.getTitle());
                startActivity(webIntent);
            }
        } else if (item.getCampaignType() == Promotion.CampaignType.ANDROID) {
            Intent intent = new Intent(getActivity(), PromotionWebActivity.class);
            intent.putExtra("Url", url);
            intent.putExtra("Title", item.getTitle());
            intent.putExtra("IsCampaign", true);
            intent.putExtra("OfferIds", item.getAndroidCampaignOfferIds());
            startActivity(intent);
        }
        else if (item.isExternal()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), PromotionWebActivity.class);
            intent.putExtra("Url", url);
            intent.putExtra("Title", item.getTitle());
            startActivity(intent);
        }
    }

    private void onSignUpClicked(View view) {
        startActivity(new Intent(getContext(), UserSignUpActivity.class));
        Analytics.logStatisticsCreateAccountTapped();
    }

    private void restoreState(Bundle instanceState) {
        // Keys must match those written in onSaveInstanceState. If firstLoad comes back false and
        // a cached response exists, onResume only checks staleness instead of loading.
        this.firstLoad = instanceState.getBoolean("IsFirstLoad");
        this.lastLoadTime = instanceState.getLong("LastLoadTime");
        this.statisticsViewState = (ChartMode) instanceState.get("HomeFragment$StatisticsViewState");
    }

    private void applyMyPageResponse(MyPageResponse response) {
        // Skipped once the view is gone. Otherwise visibility changes with an animation because
        // new data arrived while the screen was showing.
        if (promotionView == null) {
            return;
        }
        promotionView.setItems(response.getPromotions());
        updatePromotionVisibility(shouldShowPromotion(), false);
    }


    private void reloadMyPage(boolean force) {
        // A forced reload drops the cached response so a later onResume cannot show outdated
        // promotions.
        if (force && getContext() != null) {
            ResponseCache.getInstance(getContext()).remove(ResponseCache.CacheKey.MyPage);
        }
        // Pending retries must go first: ReloadRunnable reads pendingRequest when it runs, so an
        // old retry would otherwise resend the new request a second time.
        handler.removeCallbacksAndMessages(null);
        if (pendingRequest != null) {
            // A cancelled Volley request does not deliver its callbacks, so a late answer from the
            // old request cannot overwrite the new one.
            pendingRequest.cancel();
            pendingRequest = null;
        }
        retryCount = 0;
        updateNewUserPromotion();
        loadMyPage();
    }

    /**
     * A reload happens if nothing has loaded yet (lastLoadTime is 0), or 3600 s have passed:
     * loaded at 1000, now 4600, reload.
     */
    private void reloadIfStale() {
        long now = System.currentTimeMillis()/1000;
        // The pendingRequest check keeps a second request from starting while one is in flight or
        // waiting to retry.
        if (pendingRequest == null && (lastLoadTime == 0 || ( now - lastLoadTime ) >= (60 * 60))) {
            reloadMyPage(false);
        }
    }

    private void updatePromotionVisibility(boolean visible, boolean immediately) {
        if (getView() == null || promotionView == null) {
            return;
        }

        // Immediate changes skip the animation. Otherwise a 300 ms AutoTransition on the
        // fragment's root animates the layout around the promotion view.
        if (immediately) {
            promotionView.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            ViewGroup root = (ViewGroup) getView();

            Transition transition = new AutoTransition();
            transition.setDuration(300);
            TransitionManager.beginDelayedTransition(root, transition);
            promotionView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setViewVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }

        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean shouldShowPromotion() {
        // Promotions hide while a discount offer is active or when there are none. It reads both
        // views, so it is only valid while the view exists.
        return !limitDiscountOffer.getHasActiveOffer() && !promotionView.hasNoPromotions();
    }

    private void updateSignUpPrompt() {
        // The sign-up prompt shows only to users without an account who have read statistics
        JsonReadStatistics readStatistics = statisticsStore.load();
        // Only cached statistics count here: any read item means the user has stats worth keeping.
        boolean hasCachedStats = readStatistics.getTotalCount() > 0;
        // In this check an account means a stored email.
        boolean isRegistered = UserManager.getInstance(getContext()).hasEmail();
        setViewVisible(signUpPrompt, hasCachedStats && !isRegistered);
    }

    private void updateDiscountOffer() {
        if (getContext() == null) {
            return;
        }

        boolean hasOffer = limitDiscountOffer.getHasActiveOffer();

        // Subscribed users also have the stored offer cleared, not just hidden, so it stays gone
        // on later checks.
        if (hasOffer && UserManager.isSubscribed(getContext())) {
            IntroductoryOfferCache.getInstance(getContext()).clearOffer();
            hasOffer = false;
        }

        setViewVisible(limitDiscountOffer, hasOffer);
    }

    /**
     * Tapping opens the offer screen with a modal slide-down animation. Expiry clears the stored
     * offer and hides the view through updateDiscountOffer.
     */
    private LimitDiscountOfferView.OfferListener offerListener = new LimitDiscountOfferView.OfferListener() {
        @Override
        public void onOfferTapped(LimitDiscountOfferView offerView) {
            if (getActivity() == null) {
                return;
            }

            Intent intent = new Intent(getContext(), IntroductoryOfferActivity.class);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.dummy_animation, R.anim.modal_down);
        }

        @Override
        public void onOfferExpired(LimitDiscountOfferView offerView) {
            if (getContext() == null) {
                return;
            }

            IntroductoryOfferCache.getInstance(getContext()).clearOffer();
            updateDiscountOffer();
        }
    };

    // region State restoration
    private void restoreStatisticsExpansion() {
        // A saved preference always wins. Without one, users with any reading get the expanded
        // lessons chart, and everyone else keeps the chart's current mode. Skipped until the child
        // fragment is added.
        if (statisticsFragment == null || !statisticsFragment.isAdded()) {
            return;
        }

        // The preference is read from the "AppPreferences" file under the key statistics_expanded.
        final SharedPreferences preferences = requireContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        if (preferences.contains("statistics_expanded")) {
            boolean expanded = preferences.getBoolean("statistics_expanded", false);
            statisticsFragment.setState(expanded ? ChartMode.EXPAND_LESSONS : ChartMode.BASIC);
        } else {
            if (statisticsStore.load().getTotalCount() > 0) {
                statisticsFragment.setState(ChartMode.EXPAND_LESSONS);
            }
        }
    }
    // endregion

    private void applyStatistics() {
        // Reads the statistics from the store again and hands them to the child. Skipped before
        // the child is added or after the view is destroyed.
        if (statisticsFragment == null || !statisticsFragment.isAdded()) {
            return;
        }

        JsonReadStatistics readStatistics = statisticsStore.load();
        statisticsFragment.setStatistics(readStatistics);
    }

    /**
     * Hides the new-user promotion once any study session exists. Visibility is set without
     * animation because the screen is being refreshed, not updated live.
     */
    private void updateNewUserPromotion() {
        if (promotionView == null) {
            return;
        }
        promotionView.setNewUserPromotionHidden(hasStudySessions());
        updatePromotionVisibility(shouldShowPromotion(), true);
    }

    // region Lifecycle
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references lets the destroyed view hierarchy be freed. The null checks
        // in the helpers then make them return early.
        statisticsFragment = null;
        promotionView = null;
        signUpPrompt = null;
        limitDiscountOffer = null;
        composeView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in the constructor.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(resumeObserver);
        if (notificationObserver != null) {
            notificationObserver.stopObserving();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before any load so the new-user promotion flag is right when the cached response is
        // applied.
        updateNewUserPromotion();

        // First we update the UI with the cached data, then either reload if stale or load afresh.
        MyPageResponse cachedMyPage = (MyPageResponse) ResponseCache.getInstance(getContext()).get(ResponseCache.CacheKey.MyPage);
        // The cached response is shown only if it passes its own validity check.
        if (cachedMyPage != null && cachedMyPage.isValid()) {
            applyMyPageResponse(cachedMyPage);
        }

        // A full load happens on the first run or when there is no cache. Otherwise it reloads
        // only when stale: with a cached response loaded 600 s ago, no request is sent.
        if (!firstLoad && cachedMyPage != null) {
            reloadIfStale();
        } else {
            loadMyPage();
        }

        restoreStatisticsExpansion();

        applyStatistics();
        updateSignUpPrompt();
        updateDiscountOffer();
        // The offer countdown starts here and is stopped in onPause.
        limitDiscountOffer.start();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("IsFirstLoad", firstLoad);
        state.putLong("LastLoadTime", lastLoadTime);
        // The child's live mode is preferred. When the child is not attached, the mode restored
        // earlier is saved again so it is not lost.
        if (statisticsFragment != null && statisticsFragment.isAdded()) {
            state.putSerializable("HomeFragment$StatisticsViewState", statisticsFragment.getState());
        } else{
            state.putSerializable("HomeFragment$StatisticsViewState", statisticsViewState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        limitDiscountOffer.stop();
    }

    public void onStatisticsUpdated() {
        if (getContext() == null) {
            return;
        }

        applyStatistics();
        updateSignUpPrompt();
    }

    public void onUserChanged() {
        // A new user means the cached response is dropped, the page is reloaded and the statistics
        // chart starts over.
        reloadMyPage(true);
        if (statisticsFragment != null && statisticsFragment.isAdded()) {
           statisticsFragment.reset();
        }
    }

    public void onReloadRequested() {
        reloadMyPage(true);
    }

    public void onSubscriptionStatusChanged() {
        // Reloads only when the app-wide flag differs from the one in the last response.
        if (getContext() != null && subscribed != UserManager.isSubscribed(getContext())) {
            reloadMyPage(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new observer is made on each attach and given this fragment.
        notificationObserver = new HomeActionsProvider(this);
        notificationObserver.startObserving();
    }
    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_home, container, false);

        promotionView = (PromotionView) fragmentView.findViewById(R.id.promotion_view);
        promotionView.setPromotionClickListener(item -> onPromotionClicked(item));
        promotionView.setVisibility(View.GONE);
        // State is restored before the child is created, so a new StatisticsFragment starts in the
        // restored chart mode.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        statisticsStore = ReadStatisticsStore.getInstance(getContext());
        Fragment existing = getChildFragmentManager().findFragmentById(R.id.statistics_container);
        // After recreation the child fragment manager still holds the old child, so it is reused
        // and given fresh statistics instead of being replaced.
        if (existing instanceof StatisticsFragment) {
            statisticsFragment = (StatisticsFragment) existing;
            statisticsFragment.setStatistics(statisticsStore.load());
        } else {
            statisticsFragment = StatisticsFragment.create(statisticsViewState, statisticsStore.load());
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.statistics_container, statisticsFragment)
                    .commit();
        }

        signUpPrompt = fragmentView.findViewById(R.id.sign_up_prompt_container);
        signUpPrompt.findViewById(R.id.button).setOnClickListener(v -> onSignUpClicked(v));

        limitDiscountOffer = (LimitDiscountOfferView) fragmentView.findViewById(R.id.limit_discount_offer);
        limitDiscountOffer.setListener(offerListener);
        // Hidden until updateDiscountOffer in onResume decides.
        limitDiscountOffer.setVisibility(View.GONE);

        composeView = fragmentView.findViewById(R.id.compose_view);
        // The compose view is optional in the layout, and the weekly goal content is set up only
        // when it is present.
        if (composeView != null) {
            // Scoped to this fragment, so the same view model survives view recreation. The
            // factory supplies its sync and preference dependencies.
            WeeklyGoalViewModel viewModel = new ViewModelProvider(
                this,
                new WeeklyGoalViewModelFactory(
                    requireActivity().getApplication(),
                    ReadingSessionSync.getInstance(),
                    UserPreferenceStore.getInstance(requireContext()),
                    WeeklyGoalSync.getInstance()
                )
            ).get(WeeklyGoalViewModel.class);

            UserManager userManager = UserManager.getInstance(requireContext());
            HomeComposeHelper.setWeeklyGoalContent(
                composeView,
                viewModel,
                userManager.shouldShowGrammarIntro(),
                () -> userManager.setYyGrammarIntroShown(true)
            );
        }

        return fragmentView;
    }
}
