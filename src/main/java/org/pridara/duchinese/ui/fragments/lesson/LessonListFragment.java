/*
 * Shows a paged list of lessons loaded as JSON from a server URL, with pull-to-refresh, an
 * optional filter bar and loading on scroll. fetchLessons builds and queues each request, and
 * parseLessons applies the reply by replacing or appending rows and storing the next page URL.
 * handleLoadError either retries or ends a refresh. While the request field is set, scrolling
 * loads no further page and pull-to-refresh is refused. A filter-changed local broadcast reloads
 * from the first page, and saved state is split between SessionStore for the rows and the bundle
 * for URLs and flags.
 */
package org.pridara.duchinese.ui.fragments.lesson;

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
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.fasterxml.jackson.databind.JsonNode;

import app.content2.Logger2;
import app.content2.Source;
import app.content2.JsonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.models.UserManager;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.DocumentWrapper;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.models.json.LessonsResponse;
import org.pridara.duchinese.ui.views.home.ConfigureFilterActivity;
import org.pridara.duchinese.ui.views.lesson.LessonFilterView;

import app.net.ApiClient;
import app.net.JsonNodeRequest;
import app.reader.study.LessonFilterSettings2;

import logging.ClientLogger;

import org.pridara.duchinese.services.storage.SessionStore;
import org.pridara.duchinese.catalog.CatalogItem;

public class LessonListFragment extends Fragment {

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in restoreState.
     */
    private static final String NEXT_PAGE_URL = "NextPageUrl";
    private static final String INITIAL_URL = "InitialUrl";
    private static final String IS_FIRST_LOAD = "IsFirstLoad";
    private static final String SHOW_FILTER = "ShowFilter";
    private static final String FILTER_STATE = "FilterState";

    private LessonListInteractionListener listener;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private View loadingView;
    private LessonListAdapter adapter;
    /**
     * True from a pull-to-refresh until its reply is applied or fails; it makes parseLessons
     * replace rows and makes handleLoadError give up instead of retrying.
     */
    private boolean refreshing = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * initialUrl is the first page and the target of every reload. nextPageUrl is null once the
     * server names no further page. currentUrl is the page last requested, which RetryLoadTask
     * asks for again.
     */
    private String initialUrl;
    private String nextPageUrl;
    private String currentUrl;
    /**
     * Set from queuing until the body maps, and kept through any scheduled retry;
     * hasPendingRequest reads it.
     */
    private JsonNodeRequest request;
    private LessonFilterView filterView;
    private boolean showFilter;
    /**
     * Passed to ApiClient.retryTimeout; it rises by one per failed load and goes back to zero only
     * in reload.
     */
    private int retryCount = 0;
    private boolean firstLoad = true;
    /**
     * The no-argument constructor ties it to the looper of the thread that builds the fragment;
     * retry tasks run there.
     */
    private final Handler handler = new Handler();

    /**
     * On each broadcast it relabels the filter bar and reloads from initialUrl with the list
     * emptied first.
     */
    private BroadcastReceiver filterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            filterView.refreshText();
            reload(true);
        }
    };

    public LessonListFragment() {
    }

    private boolean hasNoNextPage() {
        return (nextPageUrl == null);
    }

    private void resetRefreshing() {
        refreshing = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Re-requests currentUrl after a failure, but stops if the fragment has left its activity or
     * request has been cleared, as a failed refresh does.
     */
    private class RetryLoadTask implements Runnable {
        @Override
        public void run() {
            if (getActivity() == null || request == null || currentUrl == null) {
                return;
            }

            fetchLessons(currentUrl);
        }
    }

    private void fetchLessons(String url) {
        if (getActivity() == null) {
            return;
        }

        // A null URL, such as no URL extra and none restored, leaves nothing queued.
        if (url == null) {
            return;
        }

        final UserManager userManager = UserManager.getInstance(getActivity());
        // Copied so the reply is shown with the filter flag that was in force when the request was
        // built.
        final boolean applyFilters = showFilter;
        final ApiClient client = ApiClient.getInstance(getContext());

        Uri.Builder builder = client.buildUri(url);

        if (showFilter) {
            client.addFilterParams(builder, new LessonFilterSettings2(userManager), applyFilters);
        }

        String trackingId = ClientLogger.getTrackingId(getActivity());

        if (trackingId != null) {
            builder.appendQueryParameter("t", trackingId);
        }

        if (userManager.isRegistered()) {
            builder.appendQueryParameter("user[uuid]", userManager.getUuid());
            builder.appendQueryParameter("user[token]", userManager.getToken());
        }

        // Recorded before queuing so that a retry asks for this same page, not the first one.
        currentUrl = url;

        request = new JsonNodeRequest(Request.Method.GET, builder.toString(),
                new Response.Listener<JsonNode>() {
                    @Override
                    public void onResponse(JsonNode json) {
                        parseLessons(json, applyFilters);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleLoadError(error);
                    }
                }
        ) {
            @Override
            public Priority getPriority() {
                return Priority.HIGH;
            }
        };

        client.addToRequestQueue(request);
    }

    /**
     * A failed pull-to-refresh is not retried: the spinner stops and request is cleared so the
     * user can pull again. Other failures retry after ApiClient.retryTimeout(retryCount). They
     * keep request set, so scrolling cannot start another page load in the meantime.
     */
    private void handleLoadError(VolleyError error) {
        if (refreshing) {
            resetRefreshing();
            this.request = null;
        }
        else {
            retryCount += 1;

            handler.postDelayed(new RetryLoadTask(), ApiClient.retryTimeout(retryCount));
        }
    }

    /**
     * A body that fails to map is logged and handled like a network failure. On success, a first
     * load or refresh replaces the rows, a later page is appended, and the footer spinner is
     * hidden when no next page is named.
     */
    private void parseLessons(JsonNode node, boolean applyFilters) {
        LessonsResponse.Response response;
        List<? extends CatalogItem> lessons;

        try {
            response = JsonMapper.mapper().forType(LessonsResponse.Response.class).readValue(node);
        }
        catch (IOException e) {
            Logger2.logException(e);
            handleLoadError(null);
            return;
        }
        // Cleared once the body maps, so the next scroll may request another page.
        request = null;

        lessons = response.getLessons();
        // For example, after a pull-to-refresh the first page replaces the whole list and the top
        // spinner stops; a page reached by scrolling goes below the existing rows.
        if (refreshing || firstLoad) {
            firstLoad = false;
            adapter.setItems(lessons, applyFilters);
            resetRefreshing();
        }
        else {
            adapter.addItems(lessons, applyFilters);
        }

        nextPageUrl = response.getNextPageUrl();
        if (nextPageUrl == null) {
            setLoadingVisible(false);
        }
    }

    private boolean hasPendingRequest() {
        return request != null;
    }

    /**
     * The URLs and filter flag are always restored. The saved rows are used only if the filter
     * bar's state still equals the saved one and SessionStore still holds them; otherwise
     * firstLoad stays true and the first page is fetched again.
     */
    private void restoreState(Context context, Bundle savedInstanceState) {
        initialUrl = savedInstanceState.getString(INITIAL_URL);
        nextPageUrl = savedInstanceState.getString(NEXT_PAGE_URL);
        showFilter = savedInstanceState.getBoolean(SHOW_FILTER);

        final String filterState = filterView.getCurrentState();
        if (!filterState.equals(savedInstanceState.getString(FILTER_STATE, null))) {
            return;
        }

        List<DocumentWrapper.Document> lessons = SessionStore.getInstance(context).load(SessionStore.Entry.LessonList);
        if (lessons == null) {
            return;
        }

        adapter.setItems(DocumentWrapper.unwrap(lessons), false);
        firstLoad = savedInstanceState.getBoolean(IS_FIRST_LOAD);
    }

    /**
     * Wires the list, footer spinner, filter bar and refresh listener from the intent extras, then
     * restores the earlier rows or starts loading the first page.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_lesson_list, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);

        Intent intent = getActivity().getIntent();
        showFilter = intent.getBooleanExtra("org.pridara.duchinese.SHOW_FILTER", true);

        // Without this extra, initialUrl stays null unless restoreState supplies one.
        if (intent.hasExtra("org.pridara.duchinese.URL")) {
            initialUrl = intent.getStringExtra("org.pridara.duchinese.URL");
        }

        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new LessonListAdapter(context, listener);
        adapter.setTitle(intent.getStringExtra("org.pridara.duchinese.TITLE"));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setNestedScrollingEnabled(false);

        filterView = view.findViewById(R.id.lesson_filter);

        if (showFilter) {
            filterView.setListener(new ConfigureFilterListener());
        }
        else {
            filterView.setVisibility(View.GONE);
        }

        // The spinner lives in a footer row, so it appears below the last lesson while more pages
        // may come.
        View footer = inflater.inflate(R.layout.fragment_loading, null);
        adapter.setFooterView(footer);
        loadingView = footer.findViewById(R.id.loading_spinner);

        // The new adapter starts empty, so the first page loads unless restoreState brings a list.
        firstLoad = true;

        if (savedInstanceState != null) {
            restoreState(getContext(), savedInstanceState);
        }

        // Example: a restored list with a next page keeps the spinner; a restored last page hides
        // it.
        setLoadingVisible(firstLoad || nextPageUrl != null);

        if (firstLoad) {
            fetchLessons(initialUrl);
        }

        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(filterReceiver, new IntentFilter(getString(R.string.filter_action_lesson_filter_changed)));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing all callbacks drops any waiting RetryLoadTask, and cancelling the request keeps
        // its reply from reaching a destroyed view.
        handler.removeCallbacksAndMessages(null);

        if (request != null) {
            request.cancel();
            request = null;
        }

        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(filterReceiver);
        }

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        Context context = getContext();
        if (context == null) {
            return;
        }

        // The list goes to SessionStore rather than the bundle. Only URLs, flags and filter state
        // go in the bundle.
        SessionStore.getInstance(context)
                .save(SessionStore.Entry.LessonList, DocumentWrapper.wrap(adapter.getItems()));

        state.putString(INITIAL_URL, initialUrl);
        state.putString(NEXT_PAGE_URL, nextPageUrl);
        state.putBoolean(IS_FIRST_LOAD, firstLoad);
        state.putBoolean(SHOW_FILTER, showFilter);
        state.putString(FILTER_STATE, filterView.getCurrentState());
    }

    /**
     * The host activity must implement LessonListInteractionListener; it is kept for the adapter
     * that onCreateView creates afterwards.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LessonListInteractionListener) {
            listener = (LessonListInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * Works only after onCreateView, which creates the adapter.
     */
    public void setSource(Source source) {
        adapter.setSource(source);
    }

    private class ConfigureFilterListener implements LessonFilterView.LessonFilterListener {
        @Override
        public void onConfigureClick() {
            Intent intent = new Intent(getActivity(), ConfigureFilterActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Callbacks the host activity implements for a chosen lesson or course; the instance is handed
     * to LessonListAdapter.
     */
    public interface LessonListInteractionListener {
        void onLessonSelected(JsonLesson item, Content.ListableSection section, Source filter);
        void onCourseSelected(JsonCourse item, Content.ListableSection section, Source filter);
    }

    /**
     * Drops waiting retries and the outstanding request and restarts the retry count before
     * fetching the first page again.
     */
    private void reload(boolean clear) {
        // A filter change empties the rows here. Because refreshing is false, parseLessons then
        // appends to the empty list, which leaves just the first page; a pull-to-refresh keeps the
        // rows until that page arrives.
        if (clear) {
            adapter.setItems(new ArrayList<JsonLesson>(), false);
            setLoadingVisible(true);
        }

        handler.removeCallbacksAndMessages(null);

        if (request != null) {
            request.cancel();
        }

        retryCount = 0;
        fetchLessons(initialUrl);
    }

    private void setLoadingVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private final RecyclerView.OnScrollListener scrollListener =
            new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Paging happens only while scrolling down, with no load outstanding and a next page
            // known.
            if (!hasPendingRequest() && !hasNoNextPage() && dy > 0) {
                // Example: with 20 items and the last visible at position 16 the gap is 4, so the
                // next page loads; at position 15 the gap is 5 and nothing loads.
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                int itemCount = layoutManager.getItemCount();

                if (lastVisible == RecyclerView.NO_POSITION) {
                    return;
                }

                // Load the next page once the list is scrolled close to its end
                if (itemCount - lastVisible < 5) {
                    fetchLessons(nextPageUrl);
                }
            }
        }
    };

    private final SwipeRefreshLayout.OnRefreshListener refreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A pending load or waiting retry refuses the refresh, and the spinner is dropped at
            // once so a refresh never stacks on another load.
            if (request != null) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            refreshing = true;

            reload(false);
        }
    };

}
