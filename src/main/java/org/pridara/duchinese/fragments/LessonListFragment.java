/*
 * Shows a paged lesson list fetched as JSON, starting from the intent's URL and following each
 * response's next page URL as scrolling nears the end. loadLessons adds filter, token and user
 * parameters and enqueues the request kept in request; scrolling and pull-to-refresh start nothing
 * while it is set. An error during a refresh ends the refresh; any other error retries the same
 * URL after ApiClient.retryDelay of a growing count. A filter-change broadcast wipes the list and
 * reloads the first page, and saved state keeps URLs and flags in the Bundle and the lessons in
 * StateCache.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JsonNode;

import j1.m_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.DocumentWrapper;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.models.json.LessonsResponse;
import org.pridara.duchinese.views.ConfigureFilterActivity;
import org.pridara.duchinese.views.LessonFilterView;

import auth.QueryToken;
import data.UserSettings;
import network.ApiClient;
import network.JacksonRequest;
import storage.StateCache;
import utils.ErrorReporter;
import utils.Mappers;
import utils.Tracking;

/**
 * Fragment to show a list of lessons.
 */
public class LessonListFragment extends Fragment {
    private LessonFilterView filterView;
    private View loadingView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LessonListAdapter adapter;
    private Listener listener;

    /**
     * Set while a request is pending or waiting for a retry: a non-refresh error leaves it set so
     * that RetryRunnable's check passes, while success, a refresh error and s1 clear it.
     */
    private JacksonRequest request;
    /**
     * First-page URL, from the URL intent extra or from saved state; every reload starts here.
     */
    private String initialUrl;
    /**
     * Null once the last response gave no next page, which stops scroll paging and hides the
     * spinner.
     */
    private String nextPageUrl;

    /**
     * True from a swipe until its response or error arrives; it makes the response replace the
     * list instead of appending, and makes an error end the refresh instead of retrying.
     */
    private boolean refreshing = false;
    /**
     * Raised by one for each retried error and reset only by reload; ApiClient.retryDelay turns it
     * into the wait.
     */
    private int retryCount = 0;
    /**
     * Makes the first response replace the adapter's contents; later responses append unless
     * refreshing is set.
     */
    private boolean firstLoad = true;
    /**
     * The plain URL of the last loadLessons call, so each retry rebuilds its query parameters from
     * scratch.
     */
    private String retryUrl;
    private boolean showFilter;
    /**
     * Runs delayed retries; its queue is emptied on reload and in s1, so no retry fires after
     * either.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the filter view and reloads with a wiped list on each local filter-changed
     * broadcast; registered in p1 and unregistered in s1.
     */
    private BroadcastReceiver filterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            filterView.refresh();
            reload(true);
        }
    };

    /**
     * Installed on the filter view only when showFilter is true.
     */
    private class FilterListener implements LessonFilterView.OnConfigureListener {
        @Override
        public void onConfigureFilter() {
            Intent intent = new Intent(a0(), ConfigureFilterActivity.class);
            startActivity(intent);
        }
    }

    private boolean hasNoNextPage() {
        return nextPageUrl == null;
    }

    /**
     * Ends the flag and the swipe spinner together.
     */
    private void stopRefreshing() {
        refreshing = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Starts no request when a0() or url is null, so a missing intent URL loads nothing.
     * isFiltered is true only when the filter is shown and the user enabled it; the response
     * lambda captures it and passes it to the adapter with that page.
     */
    private void loadLessons(String url) {
        if (a0() == null || url == null) {
            return;
        }

        UserSettings prefs = UserSettings.get(a0());
        ApiClient client = ApiClient.getInstance(h0());
        Uri.Builder uriBuilder = client.buildUri(url);

        final boolean isFiltered = showFilter && prefs.isFilterEnabled();
        if (showFilter) {
            client.applyFilter(uriBuilder, prefs.getFilter(), isFiltered);
        }

        String token = QueryToken.get(a0());
        if (token != null) {
            uriBuilder.appendQueryParameter("t", token);
        }

        if (prefs.isLoggedIn()) {
            uriBuilder.appendQueryParameter("user[uuid]", prefs.getUuid());
            uriBuilder.appendQueryParameter("user[token]", prefs.getToken());
        }

        retryUrl = url;
        // The anonymous subclass raises priority to HIGH, as CrdJsonRequest does.
        request = new JacksonRequest(
                Request.Method.GET,
                uriBuilder.toString(),
                root -> onLessonsLoaded(root, isFiltered),
                error -> LessonListFragment.this.onLoadError(error)) {
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.HIGH;
            }
        };

        client.enqueue(request);
    }

    /**
     * During a refresh the error ends the spinner and clears request, so the user can swipe again.
     * Otherwise RetryRunnable is posted after ApiClient.retryDelay(retryCount), with the count at
     * 1 for the first retry, 2 for the second, and so on. The error is never inspected, so
     * onLessonsLoaded can pass null for a parse failure.
     */
    private void onLoadError(VolleyError error) {
        if (refreshing) {
            stopRefreshing();
            request = null;
        } else {
            retryCount++;
            handler.postDelayed(new RetryRunnable(), ApiClient.retryDelay(retryCount));
        }
    }

    /**
     * Skips the retry if request was cleared or a0() is null by the time it runs.
     */
    private class RetryRunnable implements Runnable {
        @Override
        public void run() {
            if (a0() != null && request != null && retryUrl != null) {
                loadLessons(retryUrl);
            }
        }
    }

    /**
     * A mapping failure is reported and handled like a network error; request is cleared only
     * after a successful mapping, so the retry scheduled then still passes its check. The first
     * response and each refresh response replace the list, and later pages append. A null next
     * page URL hides the spinner until a wiped reload or a new view shows it again.
     */
    private void onLessonsLoaded(JsonNode root, boolean isFiltered) {
        LessonsResponse.Response response = null;

        try {
            response = Mappers.getObjectMapper().forType(
                    LessonsResponse.Response.class).readValue(root);
        } catch (IOException e) {
            ErrorReporter.report(e);
            onLoadError(null);
            return;
        }

        request = null;
        List<Content.ListableSection> list = response.getLessons();

        if (refreshing || firstLoad) {
            firstLoad = false;
            adapter.setLessons(list, isFiltered);
            stopRefreshing();
        } else {
            adapter.appendLessons(list, isFiltered);
        }

        nextPageUrl = response.getNextPageUrl();

        if (nextPageUrl == null) {
            setLoadingVisible(false);
        }
    }

    private boolean isRequestInFlight() {
        return request != null;
    }

    /**
     * Restores the URLs and showFilter every time, but restores the lessons and firstLoad only
     * when the saved filter state equals the current one and StateCache still holds the sections.
     * Otherwise firstLoad stays true and p1 fetches the first page again.
     */
    private void restoreState(Context context, Bundle savedInstanceState) {
        initialUrl = savedInstanceState.getString(SAVE_INITIAL_URL);
        nextPageUrl = savedInstanceState.getString(SAVE_NEXT_PAGE_URL);
        showFilter = savedInstanceState.getBoolean(SAVE_SHOW_FILTER);

        if (!filterView.getCurrentState().equals(
                savedInstanceState.getString(SAVE_FILTER_STATE, null))) {
            return;
        }

        StateCache store = StateCache.getInstance(context);
        List<Content.ListableSection> sections = (List<Content.ListableSection>) store.get(
                StateCache.Key.LessonList);

        if (sections == null) {
            return;
        }

        adapter.setLessons(DocumentWrapper.unwrap(sections), false);
        firstLoad = savedInstanceState.getBoolean(SAVE_LOADING_FIRST);
    }

    /**
     * A swipe passes wipe as false, so the old lessons stay visible until the response replaces
     * them. Before fetching initialUrl, pending retries are dropped, c() is called on any held
     * request, and the retry count restarts.
     */
    private void reload(boolean wipe) {
        if (wipe) {
            adapter.setLessons(new ArrayList<>(), false);
            setLoadingVisible(true);
        }

        handler.removeCallbacksAndMessages(null);
        m_2 pending = request;
        if (pending != null) {
            pending.c();
        }

        retryCount = 0;
        loadLessons(initialUrl);
    }

    private void setLoadingVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void H1(Bundle outState) {
        // Does nothing when h0() gives no context. Lessons go to StateCache wrapped by
        // DocumentWrapper, and the rest goes to the Bundle; restoreState compares the saved filter
        // state before it uses the cached list.
        super.H1(outState);
        final Context context = h0();
        if (context == null) {
            return;
        }

        StateCache store = StateCache.getInstance(context);
        store.put(StateCache.Key.LessonList,
                DocumentWrapper.wrap(adapter.getLessons()));
        outState.putString(SAVE_INITIAL_URL, initialUrl);
        outState.putString(SAVE_NEXT_PAGE_URL, nextPageUrl);
        outState.putBoolean(SAVE_LOADING_FIRST, firstLoad);
        outState.putBoolean(SAVE_SHOW_FILTER, showFilter);
        outState.putString(SAVE_FILTER_STATE, filterView.getCurrentState());
    }

    /**
     * Needs the adapter that p1 creates, so it works only after the view is built.
     */
    public void setLessonSort(Tracking.Origin sort) {
        adapter.setOrigin(sort);
    }


    /**
     * Loads the next page on a downward scroll when no request is held, a next page exists, j2()
     * is not NO_POSITION and i0() minus j2() is below 5. For example, i0() 40 with j2() 36 gives 4
     * and loads; with j2() 35 it gives 5 and nothing happens.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!isRequestInFlight() && !hasNoNextPage()) {
                if (dy <= 0) {
                    return;
                }

                final int visible = layoutManager.j2();
                final int total = layoutManager.i0();
                if (visible != RecyclerView.NO_POSITION) {
                    if (total - visible < 5) {
                        loadLessons(nextPageUrl);
                    }
                }
            }
        }
    };

    /**
     * A swipe while a request is held is refused by switching the spinner off at once; otherwise
     * refreshing is set before reload(false) so that the response replaces the list.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (request != null) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            refreshing = true;
            reload(false);
        }
    };

    /**
     * Hosts must implement it, since i1 throws otherwise; p1 passes it to LessonListAdapter.
     */
    public interface Listener {
        void onLessonSelected(JsonLesson lesson,
                              Content.ListableSection section,
                              Tracking.Origin sort);

        void onCourseSelected(JsonCourse course,
                              Content.ListableSection section,
                              Tracking.Origin sort);
    }

    @Override
    public void i1(Context context) {
        super.i1(context);

        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public View p1(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lesson_list, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);

        Intent intent = a0().getIntent();
        // showFilter defaults to true; initialUrl stays null without the URL extra, and
        // restoreState may overwrite it.
        showFilter = intent.getBooleanExtra(SHOW_FILTER, true);
        if (intent.hasExtra("org.pridara.duchinese.URL")) {
            initialUrl = intent.getStringExtra("org.pridara.duchinese.URL");
        }

        // Set the adapter
        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.list);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new LessonListAdapter(context, listener);
        adapter.setTitle(intent.getStringExtra("org.pridara.duchinese.TITLE"));
        recyclerView.setAdapter(adapter);
        recyclerView.l(scrollListener);
        recyclerView.setNestedScrollingEnabled(false);

        filterView = view.findViewById(R.id.lesson_filter);
        if (showFilter) {
            filterView.setListener(new FilterListener());
        } else {
            filterView.setVisibility(View.GONE);
        }

        // The spinner sits inside a footer given to the adapter, and loadingView holds the spinner
        // itself, so hiding it leaves the footer in place.
        View loadingView = inflater.inflate(R.layout.fragment_loading, null);
        adapter.setFooterView(loadingView);
        this.loadingView = loadingView.findViewById(R.id.loading_spinner);

        // The adapter, filter view and spinner must exist before restoreState fills them, and
        // restoreState must run before the firstLoad check decides whether to fetch.
        if (savedInstanceState != null) {
            restoreState(h0(), savedInstanceState);
        }

        // The spinner shows while the first page is pending or more pages remain.
        setLoadingVisible(firstLoad || nextPageUrl != null);
        if (firstLoad) {
            loadLessons(initialUrl);
        }

        if (a0() != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(filterReceiver,
                new IntentFilter(
                    getString(R.string.filter_action_lesson_filter_changed)));
        }

        return view;
    }

    @Override
    public void s1() {
        super.s1();
        // Stops everything that could call back into the view: queued retries, the held request
        // (c() is called on it before it is dropped) and the filter receiver, then detaches the
        // adapter.
        handler.removeCallbacksAndMessages(null);

        m_2 pending = request;
        if (pending != null) {
            pending.c();
            request = null;
        }
        if (a0() != null) {
            LocalBroadcastManager.getInstance(a0()).unregisterReceiver(filterReceiver);
        }

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public void t1() {
        super.t1();
        listener = null;
    }

    /**
     * Bundle keys written by H1 and read by restoreState.
     */
    private static final String SAVE_NEXT_PAGE_URL = "NextPageUrl";
    private static final String SAVE_INITIAL_URL = "InitialUrl";
    private static final String SAVE_LOADING_FIRST = "IsFirstLoad";
    private static final String SAVE_SHOW_FILTER = "ShowFilter";
    private static final String SAVE_FILTER_STATE = "FilterState";

    /**
     * Intent extra read in p1; when it is absent the filter is shown.
     */
    private static final String SHOW_FILTER = "org.pridara.duchinese.SHOW_FILTER";
}
