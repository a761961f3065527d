/*
 * Shows a paged, pull-to-refresh list of lessons loaded from a URL given in the host's intent.
 * Each request may carry the user's filters, a token and account credentials. On first load or
 * refresh the response replaces the adapter's list, and otherwise it is appended; the response's
 * next-page URL drives further requests as the user scrolls down. Failures are retried through a
 * Handler except during a pull refresh, and pendingRequest doubles as the busy flag for scrolling
 * and refreshing. Two receivers reload the list when the filter or subscription changes, and the
 * list, URLs and filter state survive recreation through AppStorage and the Bundle.
 */
package org.pridara.duchinese.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import b.n.a.a_2;

import c.a.b.p;
import c.a.b.u;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.auth.AuthTokens;
import org.pridara.duchinese.data.UserAccount;
import org.pridara.duchinese.models.json.DocumentWrapper;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.models.json.LessonsResponse;
import org.pridara.duchinese.network.ApiRequest;
import org.pridara.duchinese.network.NetworkManager;
import org.pridara.duchinese.storage.AppStorage;
import org.pridara.duchinese.util.ActivityUtils;
import org.pridara.duchinese.util.ErrorLogger;
import org.pridara.duchinese.util.JsonMapper;
import org.pridara.duchinese.views.ConfigureFilterActivity;
import org.pridara.duchinese.views.LessonFilterView;

public class LessonFragment extends Fragment {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LessonFilterView filterView;
    /**
     * Whether the filter bar is shown and the user's filters and hide-studied setting are sent
     * with each request.
     */
    private boolean showFilter;
    private LinearLayoutManager layoutManager;
    private LessonAdapter adapter;
    private View loadingSpinner;
    /**
     * Non-null from submission until a response parses or a refresh fails; scrolling and pull
     * refresh treat it as a request in progress.
     */
    private ApiRequest pendingRequest;
    private LessonSelectionListener listener;

    /**
     * True only during a pull refresh; it makes the next response replace the list and makes a
     * failure end instead of retry.
     */
    private boolean refreshing = false;
    /**
     * Failures since the last refreshLessons, passed to NetworkManager.retryDelay.
     */
    private int retryCount = 0;
    /**
     * Page-one URL from the intent; without that extra it stays null and requestLessons sends
     * nothing.
     */
    private String initialUrl;
    /**
     * Next page from the last response; null means the end was reached and the loading footer is
     * hidden.
     */
    private String nextPageUrl;
    /**
     * True until a response is parsed, so that response replaces the list instead of appending to
     * it.
     */
    private boolean firstLoad = true;

    private final Handler handler = new Handler();

    /**
     * Restarts from page one: queued retries are dropped, the current request is handed to a(),
     * and retryCount returns to 0; with clearList the adapter is also emptied and the spinner
     * shown.
     */
    private void refreshLessons(boolean clearList) {
        if (clearList) {
            // When neither refreshing nor firstLoad is set, the response is appended, so appending
            // to this emptied list yields just the fresh first page.
            adapter.setLessons(new ArrayList<>(), false);
            setLoadingVisible(true);
        }

        handler.removeCallbacksAndMessages(null);
        if (pendingRequest != null) {
            pendingRequest.a();
        }
        retryCount = 0;
        requestLessons(initialUrl);
    }

    private void setLoadingVisible(boolean visible) {
        loadingSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean hasNoNextPage() {
        return nextPageUrl == null;
    }

    private BroadcastReceiver filterChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter text is updated first, then the list reloads from empty so rows for the
            // old filter do not stay on screen.
            filterView.updateFilterText();
            refreshLessons(true);
        }
    };

    private BroadcastReceiver subscriptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshLessons(true);
        }
    };

    private final RecyclerView.t scrollListener = new RecyclerView.t() {
        @Override
        public void a(RecyclerView recyclerView, int dx, int dy) {
            // Only downward scrolls with no request pending and a known next page ask for more, so
            // pages are fetched one at a time.
            if (isRequestPending() || hasNoNextPage()) {
                return;
            }

            if (dy > 0) {
                int start = layoutManager.G();
                int last = layoutManager.k();
                if (start == -1) return;

                // Load the next page when close to the end of the list
                if (last - start < 5) {
                    requestLessons(nextPageUrl);
                }
            }
        }
    };

    private final SwipeRefreshLayout.j refreshListener = new SwipeRefreshLayout.j() {
        @Override
        public void a() {
            if (pendingRequest != null) {
                // A request is already running
                swipeRefresh.setRefreshing(false);
                return;
            }

            // Keeps the current rows on screen; onLessonsLoaded sees refreshing and replaces them.
            refreshing = true;
            refreshLessons(false);
        }
    };

    private void stopRefreshing() {
        refreshing = false;
        swipeRefresh.setRefreshing(false);
    }

    private boolean isRequestPending() {
        return pendingRequest != null;
    }

    @Override
    public void Y() {
        super.Y();
        // Drops queued retries and clears pendingRequest, unregisters both receivers through a_2,
        // then detaches the adapter and drops the RecyclerView field.
        handler.removeCallbacksAndMessages(null);
        if (pendingRequest != null) {
            pendingRequest.a();
            pendingRequest = null;
        }
        if (i() != null) {
            a_2.a(i()).a(subscriptionReceiver);
            a_2.a(i()).a(filterChangedReceiver);
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public void Z() {
        super.Z();
        listener = null;
    }

    /**
     * Builds the request from the given URL; a null url, meaning no initial URL or no next page,
     * sends nothing.
     */
    private void requestLessons(String url) {
        if (i() == null) {
            return;
        }
        if (url == null) return;

        final UserAccount userAccount = UserAccount.fromContext(i());
        NetworkManager networkManager = NetworkManager.getInstance(p());
        Uri.Builder uriBuilder = networkManager.urlBuilder(url);

        // Hide-studied applies only when the filter is shown; the value used for the query is
        // captured so the adapter filters this response by the same setting.
        boolean hideStudied = showFilter && userAccount.isHideStudied();
        if (showFilter) {
            networkManager.appendFilters(uriBuilder, userAccount.getFilters(), hideStudied);
        }

        if (AuthTokens.hasToken(i())) {
            uriBuilder.appendQueryParameter("t", AuthTokens.getToken(i()));
        }

        if (userAccount.isLoggedIn()) {
            uriBuilder.appendQueryParameter("user[uuid]", userAccount.getUuid());
            uriBuilder.appendQueryParameter("user[token]", userAccount.getToken());
        }

        final boolean hideStudiedFinal = hideStudied;
        p.b_2<JsonNode> responseListener = new p.b_2<JsonNode>() {
            @Override
            public void a(JsonNode response) {
                onLessonsLoaded(response, hideStudiedFinal);
            }
        };

        p.a_2 errorListener = new p.a_2() {
            @Override
            public void a(u error) {
                onLessonsError(error);
            }
        };

        // Overwrites pendingRequest, so a later retry resubmits this page's request object.
        pendingRequest = new ApiRequest(0, uriBuilder.toString(), responseListener, errorListener) {
            @Override
            public c.a.b.n.c_2 d() {
                return c.a.b.n.c_2.HIGH;
            }
        };
        networkManager.submit(pendingRequest);
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        if (p() == null) return;

        // The adapter's rows go to the AppStorage LessonList slot; the Bundle keeps the URLs,
        // flags and filter state that restoreState uses to decide whether that cache is still
        // valid.
        AppStorage.getInstance().put(AppStorage.CacheKey.LessonList, DocumentWrapper.wrap(adapter.getLessons()));
        outState.putString("InitialUrl", initialUrl);
        outState.putString("NextPageUrl", nextPageUrl);
        outState.putBoolean("IsFirstLoad", firstLoad);
        outState.putBoolean("ShowFilter", showFilter);
        outState.putString("FilterState", filterView.getCurrentState());
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_list, container, false);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(refreshListener);

        Intent requestIntent = i().getIntent();
        // Defaults to true when the extra is absent.
        showFilter = requestIntent.getBooleanExtra("org.pridara.duchinese.SHOW_FILTER", true);

        if (requestIntent.hasExtra("org.pridara.duchinese.URL")) {
            initialUrl = requestIntent.getStringExtra("org.pridara.duchinese.URL");
        }

        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new LessonAdapter(context, listener);
        recyclerView.setAdapter(adapter);
        recyclerView.a(scrollListener);
        recyclerView.setNestedScrollingEnabled(false);

        filterView = (LessonFilterView) view.findViewById(R.id.lesson_filter);
        if (showFilter) {
            filterView.setListener(new ConfigureFilterListener());
        } else {
            filterView.setVisibility(View.GONE);
        }

        // The spinner lives in the adapter footer, so hiding it shows that no more pages are
        // coming.
        View loadingFooter = inflater.inflate(R.layout.fragment_loading, null);
        adapter.setFooter(loadingFooter);
        loadingSpinner = loadingFooter.findViewById(R.id.loading_spinner);

        // Restore runs after the adapter and filterView exist, since it reads or writes both.
        if (savedInstanceState != null) {
            restoreState(p(), savedInstanceState);
        }

        // Example: a restored list with nextPageUrl null and firstLoad false hides the spinner and
        // sends nothing; a first load shows it and requests initialUrl.
        setLoadingVisible(firstLoad || nextPageUrl != null);
        if (firstLoad) {
            requestLessons(initialUrl);
        }

        if (i() != null) {
            a_2.a(i()).a(subscriptionReceiver,
                    new IntentFilter("SubscriptionTokenChanged"));
            a_2.a(context).a(filterChangedReceiver,
                    new IntentFilter(a(R.string.filter_action_lesson_filter_changed)));
        }

        return view;
    }

    @SuppressWarnings("unchecked")
    private void restoreState(Context context, Bundle savedInstanceState) {
        initialUrl = savedInstanceState.getString("InitialUrl");
        nextPageUrl = savedInstanceState.getString("NextPageUrl");
        showFilter = savedInstanceState.getBoolean("ShowFilter");
        String savedFilterState = savedInstanceState.getString("FilterState", null);

        // If the filter changed while the fragment was gone, the cached rows belong to the old
        // filter: restoring stops here, firstLoad stays true and a(...) requests page one.
        if (!filterView.getCurrentState().equals(savedFilterState)) {
            return;
        }

        List lessons = (List) AppStorage.getInstance().get(AppStorage.CacheKey.LessonList);
        if (lessons == null) {
            return;
        }

        adapter.setLessons(DocumentWrapper.unwrap(lessons), false);
        // firstLoad is taken from the Bundle only when the cache was used, so an empty cache also
        // leads to a fresh load.
        firstLoad = savedInstanceState.getBoolean("IsFirstLoad");
    }

    @Override
    public void a(Context context) {
        super.a(context);
        if (context instanceof LessonSelectionListener) {
            listener = (LessonSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @SuppressWarnings("unchecked")
    private void onLessonsLoaded(JsonNode response, boolean hideStudied) {
        LessonsResponse.Response lessonResponse;
        try {
            lessonResponse = JsonMapper.reader().forType(LessonsResponse.Response.class).readValue(response);
        } catch (IOException e) {
            ErrorLogger.logError(e);
            onLessonsError(null);
            return;
        }

        // Cleared once parsed so scrolling may request the next page and queued retries do nothing.
        pendingRequest = null;

        List lessons = lessonResponse.getLessons();
        if (refreshing || firstLoad) {
            // If refreshing (pull to reload) or first time fragment is loading, replace the list.
            firstLoad = false;
            adapter.setLessons(lessons, hideStudied);
            stopRefreshing();
        } else {
            adapter.appendLessons(lessons, hideStudied);
        }

        // A null next page ends paging: the footer spinner hides and the scroll listener stops
        // requesting.
        nextPageUrl = lessonResponse.getNextPageUrl();
        if (nextPageUrl == null) {
            setLoadingVisible(false);
        }
    }

    private void onLessonsError(u error) {
        // A failed pull refresh stops the spinner and clears pendingRequest without retrying,
        // keeping the rows and letting the user pull again; other failures retry after
        // NetworkManager.retryDelay while pendingRequest stays set, which also holds off scroll
        // requests.
        if (refreshing) {
            stopRefreshing();
            pendingRequest = null;
        } else {
            retryCount++;
            long delay = NetworkManager.retryDelay(retryCount);
            handler.postDelayed(new RetryLessonRunnable(), delay);
        }
    }

    private class RetryLessonRunnable implements Runnable {

        @Override
        public void run() {
            // Does nothing once i() is null, or once a success or a failed refresh has cleared
            // pendingRequest.
            if (i() == null || pendingRequest == null) {
                return;
            }

            NetworkManager networkManager = NetworkManager.getInstance(p());
            networkManager.submit(pendingRequest);
        }
    }

    private class ConfigureFilterListener implements LessonFilterView.FilterListener {
        @Override
        public void onFilterClicked() {
            Intent intent = new Intent(i(), ConfigureFilterActivity.class);
            a(intent);
        }
    }

    /**
     * Passes the mode straight to the adapter without reloading the list.
     */
    public void onProgressUpdated(ActivityUtils.LessonListMode mode) {
        adapter.setListMode(mode);
    }

    /**
     * Must be implemented by the context passed to a(Context); the instance is handed to
     * LessonAdapter when the view is created.
     */
    public interface LessonSelectionListener {
        void onLessonSelected(JsonLesson lesson, ActivityUtils.LessonListMode mode);
        void onCourseSelected(JsonCourse course, ActivityUtils.LessonListMode mode);
    }

}
