/*
 * Drives the home screen, showing a continue-studying or finished-reading card, suggested
 * readings, promotions, reading statistics and a create-account prompt. Local studying state draws
 * the cards at once, then a server page response, cached in LocalStore, fills in promotions and
 * recommendations. A response's studying data is applied only when it still matches the local
 * studying state. A failed load is retried after a delay by re-sending the same request object,
 * and broadcasts plus a process-wide resume observer trigger reloads or statistics refreshes.
 */
package org.pridara.duchinese.fragments.home;

import a5.Request;
import a5.VolleyError;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Collections;

import kf.StatisticsViewState;

import mg.InteractionHost;
import mg.LockedDownloadDialog;

import org.pridara.duchinese.R;
import org.pridara.duchinese.fragments.statistics.StatisticsFragment;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.models.json.JsonReadStatistics;
import org.pridara.duchinese.models.json.MyPageResponse;
import org.pridara.duchinese.models.json.Promotion;
import org.pridara.duchinese.views.download.MarkedDownloadedActivity;
import org.pridara.duchinese.views.favorite.FavoriteActivity;
import org.pridara.duchinese.views.guide.GuideActivity;
import org.pridara.duchinese.views.home.ContinueStudyingView;
import org.pridara.duchinese.views.home.FinishedReadingView;
import org.pridara.duchinese.views.home.SuggestedReadingsView;
import org.pridara.duchinese.views.read.MarkedReadActivity;
import org.pridara.duchinese.views.settings.UserSignUpActivity;
import org.pridara.duchinese.views.subscription.PromotionView;
import org.pridara.duchinese.views.subscription.PromotionWebActivity;

import pf.StudyingStateProvider;
import pf.UserSession;

import qf.ApiClient;
import qf.ApiRequest;

import rf.TokenStore;

import u3.LocalBroadcastManager;

import xf.DownloadManager;
import xf.LocalStore;
import xf.ProgressStore;
import xf.ReadStatisticsRepository;

import zf.Analytics;
import zf.JsonMapperHolder;
import zf.Logger;

/**
 * Keeps one page request at a time in myPageRequest; reloadMyPage is the single entry point that
 * cancels pending work before starting a new load.
 */
public class HomeFragment extends Fragment {

    /**
     * Stays true until the first successful or unparseable response; P1 uses it to choose between
     * a forced request and a staleness check.
     */
    private boolean isFirstLoad = true;
    /**
     * Failed attempts since the last reload, passed to ApiClient.retryDelay to grow the wait;
     * reloadMyPage resets it to zero.
     */
    private int retryCount = 0;
    /**
     * Runs delayed retries; reloadMyPage clears all its pending callbacks so an old retry cannot
     * fire after a new load starts.
     */
    private final Handler handler = new Handler();
    /**
     * Non-null while a load is in flight or waiting for a retry, and cleared only after a response
     * parses; refreshIfStale, P1 and RefreshRunnable all test it.
     */
    private ApiRequest myPageRequest;
    /**
     * Seconds since the epoch of the last parsed response, with 0 meaning never loaded; saved and
     * restored across instance state.
     */
    private long lastLoadTime = 0;
    private ViewGroup continueStudyingContainer;
    private SuggestedReadingsView suggestedReadingsView;
    private ContinueStudyingView continueStudyingView;
    private FinishedReadingView finishedReadingView;
    private PromotionView promotionView;
    /**
     * Defaults to BASIC and is overwritten by restoreState; it is only read when a new
     * StatisticsFragment has to be created in y1.
     */
    private StatisticsViewState statisticsViewState = StatisticsViewState.BASIC;
    private StatisticsFragment statisticsFragment;
    private View createAccountView;
    /**
     * Subscription flag from the last parsed response, compared against the session by
     * subscriptionReceiver to detect a change.
     */
    private boolean isSubscribed;
    private ReadStatisticsRepository statisticsRepository;
    /**
     * Static, so the dialog reference outlives a single fragment instance; it is non-null only
     * while the dialog is showing, and Q1 saves that as a boolean.
     */
    private static AlertDialog downloadLockedDialog;
    private OnFragmentInteractionListener listener;
    private DownloadManager downloadManager;
    private ProgressStore progressStore;
    private final ReadingListener readingListener = new ReadingListener();

    /**
     * Opens the guide screen with the "learning-guide" key, doing nothing when k0() is null.
     */
    private void openLearningGuide(View view) {
        if (k0() != null) {
            Intent intent = GuideActivity.Companion.intentFor(k0(), "learning-guide");
            O2(intent);
        }
    }

    /**
     * Starts sign-up and records the analytics event afterwards.
     */
    private void openSignUp(View view) {
        Intent intent = new Intent(r0(), UserSignUpActivity.class);
        O2(intent);
        Analytics.trackSignUpOpened(r0());
    }

    /**
     * Dismiss listener for the locked-download dialog; clearing the field makes Q1 record that no
     * dialog is showing.
     */
    private static void onDialogDismissed(DialogInterface dialog) {
        downloadLockedDialog = null;
    }

    /**
     * A changed estimated level clears the cached page and reloads it.
     */
    private final BroadcastReceiver estimatedLevelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadMyPage(true);
        }
    };

    /**
     * A user change clears the cache and reloads, then calls Y2 on the statistics fragment only
     * when d1() holds for it.
     */
    private final BroadcastReceiver userChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadMyPage(true);
            if (statisticsFragment != null && statisticsFragment.d1()) {
                statisticsFragment.Y2();
            }
        }
    };

    /**
     * Reloads only when the session's subscription flag differs from the one last received, so
     * repeated broadcasts with no real change cost nothing.
     */
    private final BroadcastReceiver subscriptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns early when r0() is null, since UserSession needs it.
            if (r0() == null) {
                return;
            }

            if (isSubscribed != UserSession.isSubscribed(r0())) {
                reloadMyPage(true);
            }
        }
    };

    /**
     * Registered in the constructor with the process-wide lifecycle, so it fires when the whole
     * app returns to the foreground; C1 removes it.
     */
    private LifecycleObserver resumeObserver = new LifecycleObserver() {
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        void onResume() {
            // Skips all work when k0() is null.
            if (k0() != null) {
                updateStatistics();
                refreshIfStale();
                updateDownloadVisibility();
            }
        }
    };

    /**
     * Reads back the keys written in Q1; it must run before the statistics fragment is created in
     * y1 so the restored view state is used.
     */
    private void restoreState(Bundle savedInstanceState) {
        isFirstLoad = savedInstanceState.getBoolean("IsFirstLoad");
        lastLoadTime = savedInstanceState.getLong("LastLoadTime");

        statisticsViewState = (StatisticsViewState) savedInstanceState.get("HomeFragment$StatisticsViewState");

        boolean isShowingDialog = savedInstanceState.getBoolean("HomeFragment$IsShowingDownloadLockedDialog");
        // Re-shows the locked-download dialog if one was open when state was saved.
        if (isShowingDialog && r0() != null) {
            showDownloadLockedDialog();
        }
    }

    /**
     * Shows the create-account prompt only when the user has read something and has no account.
     * For example, a total count of 3 with no account gives VISIBLE, while a total of 0 or an
     * existing account gives GONE.
     */
    private void updateDownloadVisibility() {

        boolean hasData = statisticsRepository.getStatistics().getTotalCount() > 0;
        // The local name reads isSubscribed but holds whether an account was created.
        boolean isSubscribed = UserSession.getInstance(r0()).isAccountCreated();
        createAccountView.setVisibility(!hasData || isSubscribed ? View.GONE : View.VISIBLE);
    }

    public HomeFragment() {
        // Registers the resume observer when the fragment is constructed, not when it is attached.
        ProcessLifecycleOwner.n().h().a(resumeObserver);
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Promotions are applied unconditionally, but studying data and recommendations only when the
     * server's studying item matches the given local state; otherwise the response describes a
     * different lesson and would show the wrong card.
     */
    private void applyMyPageResponse(MyPageResponse myPageResponse, StudyingStateProvider.StudyingState studyingState) {
        promotionView.setItems(myPageResponse.getPromotions());
        promotionView.setVisibility(promotionView.isEmpty() ? View.GONE : View.VISIBLE);

        boolean isCurrentStudyUpToDate = isStudyingMatch(studyingState, myPageResponse.getStudying());
        if (isCurrentStudyUpToDate) {
            StudyingStateProvider studyingStateProvider = StudyingStateProvider.get(r0());

            // Stores the server's studying data and recomputes the state from it and the progress
            // store before refreshing the visible card in place.
            studyingStateProvider.setStudying(myPageResponse.getStudying());
            studyingState = studyingStateProvider.getStudyingState(progressStore);
            updateContinueStudying(studyingState);

            // Recommendations are optional in a response; a null list leaves the current
            // suggestions untouched.
            if (myPageResponse.getRecommendations() != null) {
                suggestedReadingsView.setupWithRecommendations(myPageResponse.getRecommendations());
            }
        }
    }

    /**
     * Decides which cards to show. Not studying shows suggestions only; studying but unfinished
     * shows the continue card and hides suggestions; studying and finished shows the finished card
     * plus suggestions.
     */
    private void updateStudyingSection(StudyingStateProvider.StudyingState studyingState) {
        boolean showContinueStudying = false;
        boolean showFinishedReading = false;
        boolean showRecommended = true;

        if (studyingState.isStudying()) {
            if (studyingState.isFinished()) {
                showFinishedReading = true;
                showRecommended = true;
            } else {
                showContinueStudying = true;
                showRecommended = false;
            }
        }

        // New-user promotions are hidden once anything is being studied, which can empty the
        // promotion view, so visibility is recomputed right after.
        promotionView.setNewUserPromotionHidden(studyingState.isStudying());
        promotionView.setVisibility(promotionView.isEmpty() ? View.GONE : View.VISIBLE);

        // The continue card is rebuilt on every call, so any previous child is removed first to
        // keep exactly one view in the container.
        if (continueStudyingView != null) {
            continueStudyingContainer.removeAllViews();
            continueStudyingView = null;
        }

        // Courses and single lessons use different layouts; getChildAt(0) relies on the container
        // holding only the view just inflated.
        if (showContinueStudying) {
            continueStudyingContainer.setVisibility(View.VISIBLE);
            if (studyingState.getCourse() != null) {
                B0().inflate(R.layout.content_continue_studying_course, continueStudyingContainer, true);
                continueStudyingView = ((ContinueStudyingView) continueStudyingContainer.getChildAt(0));
                continueStudyingView.setListener(readingListener);
                continueStudyingView.bindCourseProgress(studyingState.getLesson(), studyingState.getCourse(),
                        studyingState.getLessonNumber(), studyingState.getLessonTotal());
            } else {
                B0().inflate(R.layout.content_continue_studying_lesson, continueStudyingContainer, true);
                continueStudyingView = ((ContinueStudyingView) continueStudyingContainer.getChildAt(0));
                continueStudyingView.setListener(readingListener);
                continueStudyingView.setupWithLesson(studyingState.getLesson());
            }
        } else {
            continueStudyingContainer.setVisibility(View.GONE);
        }

        if (showFinishedReading) {
            finishedReadingView.setVisibility(View.VISIBLE);
            finishedReadingView.bindLessonOrCourse(studyingState.getLesson(), studyingState.getCourse());
            finishedReadingView.setHasUnreadLessons(studyingState.hasUnreadLessons());
        } else {
            finishedReadingView.setVisibility(View.GONE);
        }

        if (showRecommended) {
            suggestedReadingsView.setHasCurrentStudies(studyingState.isStudying());
            suggestedReadingsView.setVisibility(View.VISIBLE);
        } else {
            suggestedReadingsView.setVisibility(View.GONE);
        }
    }

    /**
     * Central reload: optionally drops the cached page, cancels queued retries and the in-flight
     * request, resets the retry count, redraws from local state, then issues a new request.
     */
    private void reloadMyPage(boolean clearCache) {
        if (clearCache && r0() != null) {
            LocalStore.getInstance(r0()).clear(LocalStore.CacheKey.MyPage);
        }

        // A null token removes every pending callback and message on this handler, including
        // queued RefreshRunnables.
        handler.removeCallbacksAndMessages(null);
        if (myPageRequest != null) {
            myPageRequest.cancel();
            myPageRequest = null;
        }

        retryCount = 0;

        StudyingStateProvider.StudyingState studyingState = StudyingStateProvider.get(r0()).getStudyingState(progressStore);
        updateStudyingSection(studyingState);

        requestMyPage();
    }

    /**
     * Reloads without clearing the cache when nothing is in flight and the page was never loaded
     * or is at least an hour old. With lastLoadTime 1000, a now of 4599 gives 3599 and no reload,
     * while 4600 triggers one.
     */
    private void refreshIfStale() {
        long timestamp = System.currentTimeMillis() / 1000L;
        final long oneHour = 3600L;

        if (myPageRequest == null && (lastLoadTime == 0 || timestamp - lastLoadTime >= oneHour)) {
            reloadMyPage(false);
        }
    }

    /**
     * Builds the page URL from the base URL, a format version, an optional token, login
     * credentials and the current studying identifiers, then queues it at high priority.
     */
    private void requestMyPage() {
        if (k0() == null) {
            return;
        }

        // Returns early when k0() is null, because the token and session lookups below need it.
        final UserSession session = UserSession.getInstance(k0());

        final ApiClient apiClient = ApiClient.getInstance(r0());
        Uri.Builder urlBuilder = apiClient.getBaseUrlBuilder()
                .appendEncodedPath(S0(R.string.server_documents_my_page_path))
                .appendQueryParameter("format_version", "3");

        String token = TokenStore.getToken(k0());
        if (token != null) {
            urlBuilder.appendQueryParameter("t", token);
        }

        // Credentials are sent only for a logged-in session.
        if (session.isLoggedIn()) {
            urlBuilder.appendQueryParameter("user[uuid]", session.getUuid());
            urlBuilder.appendQueryParameter("user[token]", session.getToken());
        }

        StudyingStateProvider.StudyingState studyingState = StudyingStateProvider.get(r0()).getStudyingState(progressStore);

        if (studyingState.getLesson() != null) {
            urlBuilder.appendQueryParameter("studying[document_id]", studyingState.getLesson().getIdentifier());
        }

        if (studyingState.getCourse() != null) {
            urlBuilder.appendQueryParameter("studying[course_id]", studyingState.getCourse().getIdentifier());
        }

        // Reports finished as true when nothing is being studied, so the server sees either an
        // active unfinished item or none.
        boolean isCurrentFinished = !studyingState.isStudying() || studyingState.isFinished();
        urlBuilder.appendQueryParameter("studying[finished]", isCurrentFinished ? "true" : "false");

        // The request object is kept in the field so a retry can queue it again and reloadMyPage
        // can cancel it.
        myPageRequest = new ApiRequest(0, urlBuilder.toString(),
                this::onMyPageSuccess,
                this::onMyPageError) {
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.HIGH;
            }
        };

        apiClient.add(myPageRequest);
    }

    /**
     * Compares course identifiers when both sides have a course, else lesson and document
     * identifiers when both have one. Otherwise it matches only when nothing is studied locally
     * and the server reports neither a document nor a course; for example, a local lesson against
     * a server course-only entry returns false.
     */
    private boolean isStudyingMatch(StudyingStateProvider.StudyingState wantedStudyingState, MyPageResponse.Studying setStudying) {
        if (wantedStudyingState.getCourse() != null && setStudying.getCourse() != null) {
            return wantedStudyingState.getCourse().getIdentifier().equals(setStudying.getCourse().getIdentifier());
        } else if (wantedStudyingState.getLesson() != null && setStudying.getDocument() != null) {
            return wantedStudyingState.getLesson().getIdentifier().equals(setStudying.getDocument().getIdentifier());
        } else {
            return !wantedStudyingState.isStudying() && setStudying.getDocument() == null && setStudying.getCourse() == null;
        }
    }

    /**
     * Returns early when r0() is null, since every step below uses it.
     */
    private void onMyPageSuccess(JsonNode rootNode) {
        if (r0() == null) {
            return;
        }

        // Cleared before parsing, so even an unparseable response ends the first-load phase.
        if (isFirstLoad) {
            isFirstLoad = false;
        }

        MyPageResponse response;
        // A parse failure goes through the normal retry path while myPageRequest is still set, so
        // RefreshRunnable can re-send the same request.
        try {
            response = JsonMapperHolder.getMapper().forType(MyPageResponse.class).readValue(rootNode);
        } catch (IOException ex) {
            Logger.logError(ex);
            onMyPageError(null);
            return;
        }

        // Cleared only after a successful parse; this marks the load done for refreshIfStale and
        // P1.
        myPageRequest = null;

        lastLoadTime = System.currentTimeMillis() / 1000L;

        StudyingStateProvider.StudyingState studyingState = StudyingStateProvider.get(r0()).getStudyingState(progressStore);
        applyMyPageResponse(response, studyingState);

        // Caches the parsed response so P1 and onReadUnfinishedCourse can redraw without a network
        // call.
        LocalStore.getInstance(r0()).put(LocalStore.CacheKey.MyPage, response);

        isSubscribed = response.isSubscribed();
        UserSession.setSubscribed(r0(), response.isSubscribed());
    }

    /**
     * Each failure raises the count and schedules a re-send after ApiClient.retryDelay for that
     * count; the error itself is ignored and may be null.
     */
    private void onMyPageError(VolleyError volleyError) {
        retryCount++;
        final long delay = ApiClient.retryDelay(retryCount);
        handler.postDelayed(new RefreshRunnable(), delay);
    }

    /**
     * Promotions without a link do nothing. Android campaigns open in the in-app web screen with
     * their offer ids, other internal links open there without campaign extras, and external links
     * go to a view intent.
     */
    private void onPromotionClicked(Promotion promotion) {
        if (promotion.getLinkUrl() == null) {
            return;
        }

        if (r0() != null) {
            Analytics.trackPromotionClicked(r0(), promotion.getId());
        }

        if (promotion.getCampaignType() == Promotion.CampaignType.ANDROID) {
            Intent intent = new Intent(k0(), PromotionWebActivity.class);
            intent.putExtra("Url", promotion.getLinkUrl());
            intent.putExtra("Title", promotion.getTitle());
            intent.putExtra("IsCampaign", true);
            intent.putExtra("OfferIds", promotion.getAndroidCampaignOfferIds());
            O2(intent);
        } else if (!promotion.isExternal()) {
            Intent intent = new Intent(k0(), PromotionWebActivity.class);
            intent.putExtra("Url", promotion.getLinkUrl());
            intent.putExtra("Title", promotion.getTitle());
            O2(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(promotion.getLinkUrl()));
            O2(intent);
        }
    }

    /**
     * The click handlers ignore the clicked view and delegate to the matching opener.
     */
    private void onDownloadedButtonClick(View view) {
        openDownloadedLessons();
    }

    private void onSavedButtonClick(View view) {
        openFavorites();
    }

    private void onReviewButtonClick(View view) {
        openMarkedRead();
    }

    /**
     * All three list screens are started through k0() with the same request code 5673.
     */
    private void openFavorites() {
        if (k0() != null) {
            Intent intent = new Intent(k0(), FavoriteActivity.class);
            k0().startActivityForResult(intent, 5673);
        }
    }

    /**
     * Subscribers see their downloads. Non-subscribers who still have downloads are offered to
     * clear them, and anyone else gets the locked-feature dialog.
     */
    private void openDownloadedLessons() {
        if (k0() == null) {
            return;
        }

        boolean isSubscribed = UserSession.isSubscribed(r0());
        if (isSubscribed) {
            Intent intent = new Intent(k0(), MarkedDownloadedActivity.class);
            k0().startActivityForResult(intent, 5673);
        } else if (downloadManager.hasDownloads()) {
            showClearDownloadsDialog();
        } else {
            showDownloadLockedDialog();
        }
    }

    private void openMarkedRead() {
        if (k0() != null) {
            Intent intent = new Intent(k0(), MarkedReadActivity.class);
            k0().startActivityForResult(intent, 5673);
        }
    }

    /**
     * Pushes the repository's current statistics into the child fragment; statisticsFragment must
     * already be set by y1.
     */
    private void updateStatistics() {
        JsonReadStatistics readStatistics = statisticsRepository.getStatistics();
        statisticsFragment.setStatistics(readStatistics);
    }

    /**
     * The dismiss listener is attached after show; it is what clears the static reference when the
     * user closes the dialog.
     */
    private void showDownloadLockedDialog() {
        if (k0() != null) {
            downloadLockedDialog = new LockedDownloadDialog(k0(), R.string.title_dialog_download_locked, R.string.message_dialog_download_locked);
            downloadLockedDialog.show();
            downloadLockedDialog.setOnDismissListener(HomeFragment::onDialogDismissed);
            Analytics.trackLockedFeature(k0(), Analytics.LockedFeature.DOWNLOAD);
        }
    }

    /**
     * Only a positive answer clears every download through the download manager; the negative
     * button has no listener.
     */
    private void showClearDownloadsDialog() {
        if (k0() != null) {
            new AlertDialog.Builder(k0())
                    .s(R.string.downloads_clear_data_title)
                    .g(R.string.downloads_clear_data_message)
                    .j(android.R.string.no, null)
                    .o(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadManager.clearAll();
                        }
                    })
                    .v();
        }
    }

    /**
     * Refreshes whichever card is already visible without rebuilding layouts or changing
     * visibility, unlike updateStudyingSection.
     */
    private void updateContinueStudying(StudyingStateProvider.StudyingState studyingState) {
        if (continueStudyingContainer.getVisibility() == View.VISIBLE && continueStudyingView != null) {
            if (studyingState.getCourse() != null) {
                continueStudyingView.bindCourseProgress(studyingState.getLesson(), studyingState.getCourse(),
                        studyingState.getLessonNumber(), studyingState.getLessonTotal());
            } else {
                continueStudyingView.setupWithLesson(studyingState.getLesson());
            }
        } else if (finishedReadingView.getVisibility() == View.VISIBLE) {
            finishedReadingView.bindLessonOrCourse(studyingState.getLesson(), studyingState.getCourse());
        }
    }

    /**
     * Re-queues the existing request rather than building a new one; it does nothing if k0() is
     * null or the request was cleared by a reload or a successful response.
     */
    private class RefreshRunnable implements Runnable {
        @Override
        public void run() {
            if (k0() == null || myPageRequest == null) {
                return;
            }

            final ApiClient apiClient = ApiClient.getInstance(r0());
            apiClient.add(myPageRequest);
        }
    }

    /**
     * Requires the host context to implement OnFragmentInteractionListener and throws otherwise,
     * then pairs each of the four receivers with its action string in the local broadcast manager.
     */
    @Override
    public void r1(Context context) {
        super.r1(context);
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.b(context);
        broadcastManager.c(userChangedReceiver, new IntentFilter("UserDidChange"));
        broadcastManager.c(estimatedLevelReceiver, new IntentFilter("UserEstimatedLevelChanged"));
        broadcastManager.c(subscriptionReceiver, new IntentFilter("UserSubscriptionChanged"));
        broadcastManager.c(dataSyncedReceiver, new IntentFilter("UserDataSynced"));
    }

    @Override
    public void C1() {
        super.C1();
        this.listener = null;
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(resumeObserver);

        if (k0() != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.b(k0());
            broadcastManager.e(estimatedLevelReceiver);
            broadcastManager.e(subscriptionReceiver);
            broadcastManager.e(userChangedReceiver);
            broadcastManager.e(dataSyncedReceiver);
        }
    }

    @Override
    public void B1() {
        super.B1();
        if (downloadLockedDialog != null) {
            downloadLockedDialog.dismiss();
            downloadLockedDialog = null;
        }
    }

    @Override
    public void P1() {
        super.P1();

        StudyingStateProvider.StudyingState studyingState = StudyingStateProvider.get(r0()).getStudyingState(progressStore);
        updateStudyingSection(studyingState);

        MyPageResponse myPageResponse = (MyPageResponse) LocalStore.getInstance(r0()).get(LocalStore.CacheKey.MyPage);
        if (myPageResponse != null && myPageResponse.isValid()) {
            applyMyPageResponse(myPageResponse, studyingState);

            boolean isCurrentStudyUpToDate = isStudyingMatch(studyingState, myPageResponse.getStudying());
            // When the cached page is for another studying item or lacks recommendations, and
            // suggestions are visible with nothing in flight, it shows a loading state and reloads
            // while keeping the cache.
            if ((!isCurrentStudyUpToDate || myPageResponse.getRecommendations() == null) &&
                    suggestedReadingsView.getVisibility() == View.VISIBLE && myPageRequest == null) {
                suggestedReadingsView.showLoading();
                reloadMyPage(false);
            }
        }

        // After the first load with a cached page, only a stale page is refetched; otherwise a
        // request is sent straight away.
        if (!isFirstLoad && myPageResponse != null) {
            refreshIfStale();
        } else {
            requestMyPage();
        }

        updateStatistics();
        updateDownloadVisibility();
    }

    @Override
    public void Q1(Bundle outState) {
        super.Q1(outState);

        outState.putBoolean("IsFirstLoad", isFirstLoad);
        outState.putLong("LastLoadTime", lastLoadTime);
        outState.putBoolean("HomeFragment$IsShowingDownloadLockedDialog", downloadLockedDialog != null);
        outState.putSerializable("HomeFragment$StatisticsViewState", statisticsFragment.getViewState());
    }

    @Override
    public View y1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        promotionView = rootView.findViewById(R.id.feature);
        promotionView.setPromotionClickListener(this::onPromotionClicked);
        promotionView.setVisibility(View.GONE);

        continueStudyingContainer = rootView.findViewById(R.id.continue_studying_container);
        finishedReadingView = rootView.findViewById(R.id.finished_reading);
        finishedReadingView.setListener(readingListener);
        suggestedReadingsView = rootView.findViewById(R.id.suggested_readings);
        suggestedReadingsView.setListener(readingListener);

        View downloadedButton = rootView.findViewById(R.id.button_downloaded_lessons);
        downloadedButton.setOnClickListener(this::onDownloadedButtonClick);

        View savedButton = rootView.findViewById(R.id.button_saved_lessons);
        savedButton.setOnClickListener(this::onSavedButtonClick);

        View reviewButton = rootView.findViewById(R.id.review_studied_button);
        reviewButton.setOnClickListener(this::onReviewButtonClick);

        downloadManager = DownloadManager.getInstance(r0());

        progressStore = ProgressStore.getInstance(r0());

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        statisticsRepository = ReadStatisticsRepository.getInstance(r0());

        // Reuses a statistics fragment already held under the container id, such as one restored
        // by the system, and builds a new one only when none exists.
        Fragment statisticsChildFragment = G0().f0(R.id.statistics_view_container);
        if (statisticsChildFragment instanceof StatisticsFragment) {
            statisticsFragment = (StatisticsFragment) statisticsChildFragment;
        } else {
            statisticsFragment = StatisticsFragment.newInstance(statisticsViewState, statisticsRepository.getStatistics());
        }
        G0().l().q(R.id.statistics_view_container, statisticsFragment).i();

        View aboutAppButton = rootView.findViewById(R.id.app_guide_button);
        aboutAppButton.setOnClickListener(this::openAppGuide);

        View aboutButton = rootView.findViewById(R.id.learning_guide_button);
        aboutButton.setOnClickListener(this::openLearningGuide);

        createAccountView = rootView.findViewById(R.id.create_account_view);
        View createAccountButton = createAccountView.findViewById(R.id.create_account_button);
        createAccountButton.setOnClickListener(this::openSignUp);

        return rootView;
    }

    /**
     * After a data sync, refreshes statistics and the create-account prompt, which depends on the
     * synced read count; it returns early when r0() is null.
     */
    private final BroadcastReceiver dataSyncedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (r0() == null) {
                return;
            }

            updateStatistics();
            updateDownloadVisibility();
        }
    };

    /**
     * Same as openLearningGuide but with the "app-guide" key.
     */
    private void openAppGuide(View view) {
        if (k0() != null) {
            Intent intent = GuideActivity.Companion.intentFor(k0(), "app-guide");
            O2(intent);
        }
    }

    /**
     * Contract the host context must fulfil; besides the inherited open callbacks it handles login
     * requests.
     */
    public interface OnFragmentInteractionListener extends InteractionHost.InteractionCallback {
        void onLoginRequested();
    }

    /**
     * Shared listener for the continue and finished cards and suggested readings; it forwards
     * navigation to the host listener.
     */
    private class ReadingListener implements ContinueStudyingView.Listener, FinishedReadingView.Listener {
        @Override
        public void onStudyNow() {
            StudyingStateProvider.StudyingState studyingState = StudyingStateProvider.get(r0()).getStudyingState(progressStore);
            if (studyingState.getCourse() != null) {
                listener.openLessonInCourse(studyingState.getLesson(), Analytics.BrowseSection.CONTINUE_STUDYING,
                        studyingState.getCourse(), studyingState.getChapterNumber(), studyingState.getChapterTotal());
            } else if (studyingState.getLesson() != null) {
                listener.openLessonAt(studyingState.getLesson(), Analytics.BrowseSection.CONTINUE_STUDYING, studyingState.getChapterTotal());
            }
        }

        @Override
        public void onEndOfFree() {
            // Guards against the listener being cleared by C1, unlike the other callbacks here.
            if (listener != null) {
                listener.onLoginRequested();
            }
        }

        @Override
        public void onCourseOpened(JsonCourse course) {
            // Wraps the course in a one-item section titled as the continue-studying section.
            Content.DocumentsSection section = new Content.DocumentsSection(S0(R.string.title_continue_studying_section), Collections.singletonList(course));
            listener.openCourse(course, section, Analytics.BrowseSection.CONTINUE_STUDYING);
        }

        @Override
        public void onReadUnfinishedCourse(JsonCourse course) {
            StudyingStateProvider studyingStateProvider = StudyingStateProvider.get(r0());
            studyingStateProvider.resetStudying(progressStore);
            MyPageResponse myPageResponse = (MyPageResponse) LocalStore.getInstance(r0()).get(LocalStore.CacheKey.MyPage);
            if (myPageResponse == null || !myPageResponse.isValid()) {
                return;
            }

            StudyingStateProvider.StudyingState studyingState = studyingStateProvider.getStudyingState(progressStore);
            updateStudyingSection(studyingState);
            applyMyPageResponse(myPageResponse, studyingState);
        }

        @Override
        public void onLessonOpened(JsonLesson lesson) {
            Content.DocumentsSection section = new Content.DocumentsSection(S0(R.string.title_continue_studying_section), Collections.singletonList(lesson));
            listener.openLesson(lesson, section, Analytics.BrowseSection.CONTINUE_STUDYING);
        }
    }
}
