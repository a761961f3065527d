/*
 * Builds the home screen: a promotion banner, a continue-lesson card, weekly study progress and
 * sections fetched from the server's my-page endpoint. onCreateView wires the views and shows a
 * valid cached page at once. It then either fetches or refreshes if the last load is an hour old.
 * handleMyPageResponse renders the page, caches it and records the load time, while a failure
 * schedules a delayed retry through retryHandler. onAttach registers a content observer and local
 * broadcast receivers that update the stats and continue card or trigger a refresh; onDetach
 * removes them, together with the process lifecycle observer added in the constructor.
 */
package org.pridara.duchinese.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.data.DeviceUtils;
import org.pridara.duchinese.data.ReadDocument;
import org.pridara.duchinese.data.UserAccount;
import org.pridara.duchinese.network.ApiRequest;
import org.pridara.duchinese.network.NetworkManager;
import org.pridara.duchinese.auth.AuthTokens;
import org.pridara.duchinese.utils.ActivityUtils;
import org.pridara.duchinese.utils.ErrorLogger;
import org.pridara.duchinese.utils.JsonMapper;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.models.json.MyPageResponse;
import org.pridara.duchinese.models.json.Promotion;
import org.pridara.duchinese.storage.AppStorage;
import org.pridara.duchinese.storage.DocumentProgressStore;
import org.pridara.duchinese.views.FavoriteActivity;
import org.pridara.duchinese.views.HomeSectionsView;
import org.pridara.duchinese.views.LearningTrackActivity;
import org.pridara.duchinese.views.LessonActivity;
import org.pridara.duchinese.views.MarkedReadActivity;
import org.pridara.duchinese.views.ProgressBar;
import org.pridara.duchinese.views.PromotionView;
import org.pridara.duchinese.views.dialogs.WeeklyStudiesDialog;

public class HomeFragment extends Fragment {

  private PromotionView promotionView;
  private ImageView continueImage;
  private TextView continueLevel;
  private TextView continueTitle;
  private TextView goalCountText;
  private TextView studiedCountText;
  private ProgressBar weeklyProgress;
  private View continueContainer;
  private View weeklyStudiesView;
  private View loadingView;
  private HomeSectionsView sectionsView;
  private HomeListener listener;
  private DocumentProgressStore studyStats;
  private final Handler handler = new Handler();
  /**
   * Change callbacks are delivered on the handler created when the fragment is constructed.
   */
  private final HomeObserver contentObserver = new HomeObserver(handler);
  /**
   * Non-null while a fetch is outstanding; gates refreshIfStale, is re-queued by RefreshRunnable
   * and is cleared by a parsed response or by refresh.
   */
  private ApiRequest pendingRequest;
  /**
   * Cleared by the first response and saved across recreation, so a restored fragment with a
   * cached page only refetches when stale.
   */
  private boolean isFirstLoad = true;
  /**
   * Consecutive failure count fed to NetworkManager.getRetryDelay; refresh resets it to zero.
   */
  private int retryCount = 0;
  private final Handler retryHandler = new Handler();
  /**
   * Epoch seconds of the last parsed response; 0 means nothing has loaded yet and counts as stale.
   */
  private long lastLoadTime = 0L;

  private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // After a sync, sections are reloaded without clearing them, and only when the sections view
      // reports a completed item.
      if (sectionsView.hasCompletedItem()) {
        refresh(false);
      }
    }
  };

  private BroadcastReceiver goalReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateWeeklyStats();
    }
  };

  /**
   * Registered for four actions; each one clears the cache and the sections and then refetches.
   */
  private BroadcastReceiver userChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      refresh(true);
    }
  };

  // Refreshes the stats and reloads stale data whenever the app returns to the foreground
  private LifecycleObserver appLifecycleObserver = new LifecycleObserver() {
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume() {
      // The app can come to the foreground while this fragment is detached; the views are touched
      // only when it is attached.
      if (getActivity() != null) {
        updateWeeklyStats();
        refreshIfStale();
      }
    }
  };

  public HomeFragment() {
    // Added at construction and removed in onDetach, so a fragment attached again after detaching
    // no longer receives foreground events.
    ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);
  }

  /**
   * Factory method to create a new instance
   */
  public static HomeFragment newInstance() {
    return new HomeFragment();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
    ProcessLifecycleOwner.get().getLifecycle().removeObserver(appLifecycleObserver);
    if (getActivity() != null) {
      getActivity().getContentResolver().unregisterContentObserver(contentObserver);
      LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getActivity());
      broadcaster.unregisterReceiver(syncReceiver);
      broadcaster.unregisterReceiver(goalReceiver);
      broadcaster.unregisterReceiver(userChangeReceiver);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Re-reads the continue lesson and its completion state every time the fragment resumes.
    updateContinueCard();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keys read back by restoreState.
    outState.putBoolean("IsFirstLoad", isFirstLoad);
    outState.putLong("LastLoadTime", lastLoadTime);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_home, container, false);

    promotionView = (PromotionView) view.findViewById(R.id.feature);
    promotionView.setPromotionClickListener(new PromotionView.PromotionClickListener() {
      @Override
      public void onPromotionClick(Promotion promotion) {
        if (getContext() != null) {
          // The promotion is recorded only while attached, but the link is opened either way.
          ActivityUtils.recordPromotion(getContext(), promotion.getId());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(promotion.getLinkUrl()));
        startActivity(intent);
      }
    });
    // Hidden until showMyPage receives at least one promotion.
    promotionView.setVisibility(View.GONE);

    continueContainer = view.findViewById(R.id.continue_container);
    continueImage = (ImageView) view.findViewById(R.id.continue_lesson_image);
    continueLevel = (TextView) view.findViewById(R.id.continue_lesson_level);
    continueTitle = (TextView) view.findViewById(R.id.continue_lesson_title);

    View savedButton = view.findViewById(R.id.button_saved_lessons);
    savedButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openSavedLessons();
      }
    });

    View studiedButton = view.findViewById(R.id.review_studied_button);
    studiedButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openMarkedRead();
      }
    });

    studyStats = DocumentProgressStore.getInstance(getContext());

    weeklyStudiesView = view.findViewById(R.id.weekly_studies);
    weeklyStudiesView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WeeklyStudiesDialog dialog = new WeeklyStudiesDialog();
        dialog.show(getFragmentManager(), null);
      }
    });
    goalCountText = (TextView) view.findViewById(R.id.week_goal_count);
    studiedCountText = (TextView) view.findViewById(R.id.week_studied_count);
    weeklyProgress = (ProgressBar) view.findViewById(R.id.weekly_progress);

    View lessonsButton = view.findViewById(R.id.button_goto_lessons);
    lessonsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onBrowseRequested();
        }
      }
    });

    sectionsView = (HomeSectionsView) view.findViewById(R.id.home_sections);
    sectionsView.setListener(new HomeSectionsView.SectionListener() {
      @Override
      public void onSectionOpen(Content.Section section, ActivityUtils.LessonListMode source) {
        // Both track display types open LearningTrackActivity; every other section opens a lesson
        // list built from its more URL.
        if (section.getDisplayType() == Content.Section.DisplayType.COURSE_TRACK
            || section.getDisplayType() == Content.Section.DisplayType.LESSON_TRACK) {
          openLearningTrack();
        } else {
          openLessonList(section.getSectionName(), section.getMoreUrl(), source);
        }
      }

      @Override
      public void onLessonOpen(JsonLesson lesson, ActivityUtils.LessonListMode source) {
        if (listener != null) {
          listener.onLessonSelected(lesson, source);
        }
      }

      @Override
      public void onCourseOpen(final JsonCourse course, ActivityUtils.LessonListMode source) {
        if (listener != null) {
          listener.onCourseSelected(course, source);
        }
      }
    });

    loadingView = view.findViewById(R.id.lessons_loading);
    // The spinner replaces the sections until a cached or fetched page is rendered.
    setLoading(true);

    updateWeeklyStats();
    updateContinueCard();

    AppStorage appStorage = AppStorage.getInstance();
    MyPageResponse cached = (MyPageResponse) appStorage.get(AppStorage.CacheKey.MyPage);

    // A valid cached page is shown immediately; a later fetch may replace it.
    if (cached != null && cached.isValid()) {
      setLoading(false);
      showMyPage(cached);
    }

    // State is restored after the cache check but before the fetch decision, so a recreated
    // fragment uses its saved isFirstLoad and lastLoadTime.
    if (savedInstanceState != null) {
      restoreState(savedInstanceState);
    }

    // First creation always fetches; a recreated fragment fetches only without a cache, otherwise
    // it refreshes only when an hour has passed since the last load.
    if (isFirstLoad || cached == null) {
      fetchMyPage();
    } else {
      refreshIfStale();
    }

    return view;
  }

  private void refreshIfStale() {
    // Times are whole seconds: loaded at 1000 and now 4600 gives 3600, which meets the threshold
    // and refreshes.
    long now = System.currentTimeMillis() / 1000L;
    long lastLoadTime = this.lastLoadTime;
    // Nothing starts while a request is outstanding, so calls from resume and creation don't stack
    // requests.
    if (pendingRequest == null && (lastLoadTime == 0L || now - lastLoadTime >= 3600L)) {
      refresh(false);
    }
  }

  private void restoreState(Bundle savedState) {
    isFirstLoad = savedState.getBoolean("IsFirstLoad");
    lastLoadTime = savedState.getLong("LastLoadTime");
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof HomeListener) {
      listener = (HomeListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnFragmentInteractionListener");
    }
    // Any change under the read-document URIs, descendants included, updates the stats, tracks and
    // continue card through HomeObserver.
    context.getContentResolver().registerContentObserver(ReadDocument.Entries.CONTENT_URI, true, contentObserver);
    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
    broadcaster.registerReceiver(syncReceiver, new IntentFilter("UserDataSynced"));
    broadcaster.registerReceiver(goalReceiver, new IntentFilter("UserStudyGoalChanged"));
    broadcaster.registerReceiver(userChangeReceiver, new IntentFilter("UserDidChange"));
    // The same receiver is added for several filters; the single unregisterReceiver call in
    // onDetach removes all of them.
    broadcaster.registerReceiver(userChangeReceiver, new IntentFilter("UserLearningTrackChanged"));
    broadcaster.registerReceiver(userChangeReceiver, new IntentFilter("UserEstimatedLevelChanged"));
    broadcaster.registerReceiver(userChangeReceiver, new IntentFilter("SubscriptionTokenChanged"));
  }

  private void refresh(boolean clearSections) {
    if (clearSections) {
      if (getContext() != null) {
        // Invalidating the cached page keeps a later onCreateView from showing the cleared
        // sections again.
        AppStorage.getInstance().invalidate(AppStorage.CacheKey.MyPage);
      }
      sectionsView.clearSections();
      setLoading(true);
    }
    // Any pending retry is dropped and the outstanding request gets a() and is released, so only
    // the new fetch remains and retry delays restart from the first step.
    retryHandler.removeCallbacksAndMessages(null);
    if (pendingRequest != null) {
      pendingRequest.a();
      pendingRequest = null;
    }
    retryCount = 0;
    fetchMyPage();
  }

  private void setLoading(boolean value) {
    loadingView.setVisibility(value ? View.VISIBLE : View.GONE);
    sectionsView.setVisibility(value ? View.GONE : View.VISIBLE);
  }

  private void updateContinueCard() {
    UserAccount user = UserAccount.getInstance(getContext());
    final JsonLesson lesson = user.getContinueLesson();
    // The card is hidden when there is no continue lesson or when that lesson is already
    // completed.
    if (lesson == null || studyStats.isCompleted(lesson.getIdentifier())) {
      continueContainer.setVisibility(View.GONE);
      return;
    }

    String thumbUrl = lesson.getThumbImageUrl();
    if (thumbUrl != null){
      NetworkManager.getInstance(getContext()).getImageLoader().get(thumbUrl, new ImageLoader.ImageListener() {
        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
          // Volley's ImageLoader can answer first with an empty container and again with the
          // bitmap; a null bitmap shows the centered placeholder.
          if (response.getBitmap() == null) {
            continueImage.setScaleType(ImageView.ScaleType.CENTER);
            continueImage.setImageResource(R.drawable.thumbnail_loading);
          } else {
            continueImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            continueImage.setImageBitmap(response.getBitmap());
          }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
      });
    } else {
      continueImage.setScaleType(ImageView.ScaleType.CENTER);
      continueImage.setImageResource(R.drawable.thumbnail_loading);
    }

    continueLevel.setText(lesson.getLevel());
    continueLevel.setTextColor(lesson.getColor(getContext()));

    continueTitle.setText(lesson.getTitle());
    // Clicking prefers the continue course and falls back to the lesson; both are captured when
    // the card is built.
    final JsonCourse course = user.getContinueCourse();
    continueContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (course != null) {
          listener.onCourseSelected(course, ActivityUtils.LessonListMode.CONTINUE);
        } else {
          listener.onLessonSelected(lesson, ActivityUtils.LessonListMode.CONTINUE);
        }
      }
    });
    continueContainer.setVisibility(View.VISIBLE);
  }

  private void updateWeeklyStats() {
    // goalCountText first receives the all-time total and studiedCountText the weekly count; both
    // are overwritten below when a goal is set.
    int read = studyStats.getTotalStudied();
    goalCountText.setText(String.valueOf(read));
    int weekly = studyStats.getWeeklyStudied();
    studiedCountText.setText(String.valueOf(weekly));

    UserAccount user = UserAccount.getInstance(getContext());
    int goal = user.getStudyGoal();
    // A goal of zero hides the weekly card entirely.
    if (goal == 0) {
      weeklyStudiesView.setVisibility(View.GONE);
    } else {
      weeklyStudiesView.setVisibility(View.VISIBLE);
      int studied = studyStats.getWeeklyStudied();
      studiedCountText.setText(Integer.toString(studied));
      goalCountText.setText(Integer.toString(goal));

      // The studied count turns green once the weekly goal is met or exceeded.
      if (goal > 0 && studied >= goal) {
        studiedCountText.setTextColor(getResources().getColor(R.color.green));
      } else {
        studiedCountText.setTextColor(getResources().getColor(R.color.lightGrayText));
      }

      // Capped at the goal: with goal 5, studied 2 gives 0.4, and studied 7 gives 1.0.
      float progress = Math.min(studied, goal) / (float) goal;
      // Rescaled into 0.1–1.0 so an empty week still shows a sliver: 0.4 becomes 0.46, and 0
      // becomes 0.1.
      progress = progress * 0.9f + 0.1f;
      weeklyProgress.setProgress(progress);
    }
  }

  private void fetchMyPage() {
    // Receivers and retries can call this after detach; without an activity, nothing is sent.
    if (getActivity() == null) return;

    UserAccount user = UserAccount.getInstance(getActivity());
    NetworkManager network = NetworkManager.getInstance(getContext());
    Uri.Builder endpointBuilder = network.getBaseUrlBuilder();

    endpointBuilder.appendEncodedPath(getString(R.string.server_documents_my_page_path))
        .appendQueryParameter("format_version", "2");
    if (AuthTokens.hasSubscriptionToken(getActivity())) {
      // The subscription token is sent as t only when one is stored, and the user parameters only
      // when the user is logged in.
      endpointBuilder.appendQueryParameter("t", AuthTokens.getSubscriptionToken(getActivity()));
    }

    if (user.isLoggedIn()) {
      endpointBuilder.appendQueryParameter("user[uuid]", user.getUuid());
      endpointBuilder.appendQueryParameter("user[token]", user.getToken());
    }
    String url = endpointBuilder.toString();

    // The request is stored before it is queued, and RefreshRunnable resubmits this same object on
    // retry.
    pendingRequest = new ApiRequest(Request.Method.GET, url,
        new Response.Listener<JsonNode>() {
          @Override
          public void onResponse(JsonNode json) {
            handleMyPageResponse(json);
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            onMyPageError(error);
          }
        }) {
      @Override
      public Request.Priority getPriority() {
        return Request.Priority.HIGH;
      }
    };
    network.addRequest(pendingRequest);
  }

  private void handleMyPageResponse(JsonNode json) {
    // Cleared on any response, including one that later fails to parse.
    if (isFirstLoad) {
      isFirstLoad = false;
    }

    MyPageResponse response;
    try {
      response = JsonMapper.getMapper()
          .forType(MyPageResponse.class)
          .readValue(json);
    } catch (IOException e) {
      ErrorLogger.log(e);
      // A body that can't be mapped is treated as a network error, so a retry is scheduled while
      // pendingRequest is still set.
      onMyPageError(null);
      return;
    }

    // Released only after a successful parse, which lets refreshIfStale start new loads again.
    pendingRequest = null;

    lastLoadTime = System.currentTimeMillis() / 1000L;
    setLoading(false);
    showMyPage(response);

    // The cached page lets the next onCreateView render immediately, before its own fetch.
    AppStorage.getInstance().put(AppStorage.CacheKey.MyPage, response);

    // The stored subscription flag is updated and logged only when it differs from what the server
    // reports.
    if (response.isSubscribed() != DeviceUtils.isSubscribed(getContext())) {
      ActivityUtils.logSubscription(response.isSubscribed());
      DeviceUtils.setSubscribed(getContext(), response.isSubscribed());
    }
  }

  private void showMyPage(MyPageResponse myPage) {
    List<Promotion> promotions = myPage.getPromotions();
    promotionView.setItems(promotions);
    // The banner is hidden when the response carries no promotions.
    promotionView.setVisibility(promotions.size() > 0 ? View.VISIBLE : View.GONE);
    sectionsView.setSections(myPage.getSections(), false);
  }

  private void onMyPageError(VolleyError error) {
    // The count is incremented before the delay is computed, so the first retry uses
    // getRetryDelay(1).
    retryCount++;
    retryHandler.postDelayed(new RefreshRunnable(), NetworkManager.getRetryDelay(retryCount));
  }

  private void openSavedLessons() {
    if (getActivity() == null) return;
    Intent intent = new Intent(getActivity(), FavoriteActivity.class);
    // Both saved and marked-read screens are started through the activity with the same request
    // code 5673.
    getActivity().startActivityForResult(intent, 5673);
  }

  private void openLearningTrack() {
    startActivity(new Intent(getActivity(), LearningTrackActivity.class));
  }

  private void openMarkedRead() {
    if (getActivity() == null) return;
    Intent intent = new Intent(getActivity(), MarkedReadActivity.class);
    getActivity().startActivityForResult(intent, 5673);
  }

  private void openLessonList(String title, String url, ActivityUtils.LessonListMode source) {
    Intent intent = new Intent(getActivity(), LessonActivity.class);
    intent.putExtra("org.pridara.duchinese.TITLE", title);
    intent.putExtra("org.pridara.duchinese.SOURCE", source);
    intent.putExtra("org.pridara.duchinese.URL", url);
    startActivity(intent);
  }

  public interface HomeListener {
    void onBrowseRequested();
    void onLessonSelected(JsonLesson lesson, ActivityUtils.LessonListMode source);
    void onCourseSelected(JsonCourse course, ActivityUtils.LessonListMode source);
  }

  private class HomeObserver extends ContentObserver {
    HomeObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
      // Reading progress changes refresh stats, track progress and the continue card, which hides
      // once its lesson is completed.
      updateWeeklyStats();
      sectionsView.refreshTracks();
      updateContinueCard();
    }
  }

  private class RefreshRunnable implements Runnable {
    @Override
    public void run() {
      // Retries scheduled before detach do nothing once the fragment has no activity.
      if (getActivity() == null) return;
      // A refresh in between removes this callback and replaces pendingRequest, so stale retries
      // are not resubmitted.
      if (pendingRequest != null) {
        NetworkManager.getInstance(getContext()).addRequest(pendingRequest);
      }
    }
  }
}
