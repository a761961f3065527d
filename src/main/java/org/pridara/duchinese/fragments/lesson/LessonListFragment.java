/*
 * Shows a paged list of lessons fetched from the server, starting at a URL given in the intent.
 * loadUrl builds each request with auth, token and user parameters; onPageResponse parses it,
 * replaces or appends the adapter's lessons and records the next-page URL, which the scroll
 * listener fetches near the end of the list. Failures are retried through the handler with a
 * growing count unless a swipe refresh is under way. pendingRequest is the shared gate: while it
 * is set, paging and swipe refresh are refused. Loaded lessons, URLs and filter state survive
 * recreation through LocalStore and the saved bundle.
 */
package org.pridara.duchinese.fragments.lesson;

import a5.n_2;
import a5.p_2;
import a5.u_2;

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

import auth.TokenStore;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;

import data.UserSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import network.ApiClient;
import network.ApiRequest;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.DocumentWrapper;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.models.json.LessonsResponse;
import org.pridara.duchinese.views.home.ConfigureFilterActivity;
import org.pridara.duchinese.views.lesson.LessonFilterView;

import storage.LocalStore;

import util.Analytics;
import util.JsonMapperHolder;
import util.Logger;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class LessonListFragment extends Fragment {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * The list request in flight or awaiting retry; it is cleared after a parsed page, a failed
     * swipe refresh and onDestroyView.
     */
    private ApiRequest pendingRequest;
    /**
     * The bare URL of the last loadUrl call, which RetryLoadRunnable loads again.
     */
    private String lastRequestedUrl;
    private LessonListAdapter adapter;
    private LessonListFragment.OnListFragmentInteractionListener listener;
    /**
     * Set by a swipe refresh; makes the next page replace the list and makes a failure end the
     * refresh without retrying.
     */
    private boolean refreshPending = false;
    private SwipeRefreshLayout swipeRefresh;
    private LessonFilterView filterView;
    /**
     * Failure count passed to ApiClient.getRetryDelay; only refresh resets it to 0.
     */
    private int retryCount = 0;
    private View loadingView;

    /**
     * The URL for the first page. Stored to restore to it on refresh.
     */
    private String initialUrl;

    /**
     * The next page to be read. null will indicate that there
     * are no more pages.
     */
    private String nextPageUrl;

    /**
     * True until the first page has been received; that response replaces
     * the list contents.
     */
    private boolean isFirstLoad = true;

    /**
     * Taken from the intent (true when absent) and from saved state; it controls the filter view,
     * the auth parameters and whether responses count as filtered.
     */
    private boolean showFilter;

    /**
     * A filter change updates the filter text and reloads the first page with the list cleared.
     */
    private BroadcastReceiver filterChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            filterView.updateFilterText();
            refresh(true);
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Paging waits for any outstanding request, stops when there is no next page, and
            // reacts only to downward scrolls (positive dy).
            if(hasPendingRequest() || hasNoNextPage() || dy <= 0) {
                return;
            }

            int visiblePosition = layoutManager.j2();
            int totalItems = layoutManager.i0();
            // A -1 from j2 leaves nothing to compare, so nothing loads.
            if(visiblePosition == -1) {
                return;
            }

            final int VISIBLE_THRESHOLD = 5;
            // Loads when fewer than five items remain past the position: 20 items at position 16
            // leaves 4 and loads, position 15 leaves 5 and does not.
            if((totalItems - visiblePosition) < VISIBLE_THRESHOLD) {
                loadUrl(nextPageUrl);
            }
        }
    };

    private final Handler handler = new Handler();
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if(pendingRequest != null){
                // Never drop the previous request if it is in progress
                swipeRefresh.setRefreshing(false);
            } else{
                // Flagging the refresh first makes its response replace the list and makes a
                // failure stop the spinner instead of retrying.
                refreshPending = true;
                refresh(false);
            }

        }
    };

    public void applyFilter(Analytics.BrowseSection browseSection) {
        // Only passes the section to the adapter; no reload happens.
        adapter.setSection(browseSection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_list, container, false);
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(refreshListener);

        Intent intent = getActivity().getIntent();
        // Without a URL extra, initialUrl stays null and loadUrl does nothing unless saved state
        // supplies one.
        showFilter = intent.getBooleanExtra("org.pridara.duchinese.SHOW_FILTER", true);
        if(intent.hasExtra("org.pridara.duchinese.URL")) {
            initialUrl = intent.getStringExtra("org.pridara.duchinese.URL");
        }

        Context context = view.getContext();
        recyclerView = (RecyclerView)view.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // listener was set in onAttach, which runs before onCreateView.
        adapter = new LessonListAdapter(context, listener);
        adapter.setTitle(intent.getStringExtra("org.pridara.duchinese.TITLE"));

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        recyclerView.setNestedScrollingEnabled(false);

        filterView = (LessonFilterView)view.findViewById(R.id.lesson_filter);
        if(showFilter) {
            filterView.setListener(new FilterConfigureListener());
        } else {
            filterView.setVisibility(View.GONE);
        }

        // The footer spinner stays visible while more pages may come and is hidden once a response
        // has no next-page URL.
        View footer = inflater.inflate(R.layout.fragment_loading, null);
        adapter.setFooterView(footer);
        loadingView = footer.findViewById(R.id.loading_spinner);

        if(savedInstanceState != null) {
            // Restored only after filterView exists, because restoreState compares against its
            // current state.
            restoreState(getContext(), savedInstanceState);
        }

        // A new fragment, or one whose cached list was not restored, still has isFirstLoad true
        // and loads initialUrl; a restored list loads more only on scrolling.
        setLoadingVisible(isFirstLoad || nextPageUrl != null);
        if(isFirstLoad) {
            loadUrl(initialUrl);
        }

        if(getActivity() != null) {
            IntentFilter filter = new IntentFilter(
                getString(R.string.filter_action_lesson_filter_changed));

            u3.a_2.b(context).c(filterChangedReceiver, filter);
        }

        return view;
    }

    private void restoreState(Context context, Bundle savedInstanceState) {
        // URLs and the filter flag are restored whatever follows; the cached lessons come back
        // only if the filter state is unchanged and the LocalStore entry exists, otherwise
        // isFirstLoad stays true and the first page is fetched again.
        initialUrl = savedInstanceState.getString("InitialUrl");
        nextPageUrl = savedInstanceState.getString("NextPageUrl");
        showFilter = savedInstanceState.getBoolean("ShowFilter");

        boolean filterEquals = filterView.getCurrentState().equals(
            savedInstanceState.getString("FilterState", null));

        if(!filterEquals) {
            return;
        }

        List list = (List)LocalStore.getInstance(context).get(LocalStore.CacheKey.LessonList);
        if(list == null) {
            return;
        }

        adapter.setLessons(DocumentWrapper.unwrap(list), false);
        // Restored only together with the lessons, so a saved false never leaves an empty list
        // without a load.
        isFirstLoad = savedInstanceState.getBoolean("IsFirstLoad");
    }

    private void loadUrl(String url) {
        if(getActivity() == null || url == null) {
            return;
        }

        UserSession session = UserSession.getInstance(getActivity());

        ApiClient apiClient = ApiClient.getInstance(getContext());
        Uri.Builder builder = apiClient.getUrlBuilder(url);

        // Auth parameters are added only when the filter is shown; the filtered flag also needs a
        // subscription, and the same value later tells the adapter whether the lessons are
        // filtered.
        boolean useFilter = showFilter && session.isSubscribed();
        if(showFilter) {
            apiClient.appendAuth(builder, session.getSubscriptionToken(), useFilter);
        }

        String token = TokenStore.getToken(getActivity());
        if(token != null){
            builder.appendQueryParameter("t", token);
        }

        if(session.isLoggedIn()){
            builder.appendQueryParameter("user[uuid]", session.getUuid());
            builder.appendQueryParameter("user[token]", session.getToken());
        }

        // Only the bare URL is kept, so each retry rebuilds the tokens and auth afresh.
        lastRequestedUrl = url;

        pendingRequest = new ApiRequest(0, builder.toString(),
            new p_2.b_2<JsonNode>() {
                @Override
                public void c(JsonNode response) {
                    onPageResponse(response, useFilter);
                }
            }, new p_2.a_2() {
            @Override
            public void d(u_2 error) {
                // Every request error goes to scheduleRetry.
                scheduleRetry(error);
            }
        }){
            @Override
            public n_2.c_2 F() { return n_2.c_2.HIGH; }
        };

        apiClient.add(pendingRequest);
    }

    private boolean hasNoNextPage() {
        return nextPageUrl == null;
    }

    private void scheduleRetry(u_2 error) {
        // The result of the refresh is not important. The main thing
        // is to allow the user to attempt another refresh.
        if(refreshPending) {
            resetRefresh();
            pendingRequest = null;
        } else {
            // Outside a refresh, pendingRequest stays set, blocking paging and swipes, and the
            // same URL is retried after ApiClient.getRetryDelay(retryCount); the count is raised
            // first, so the first retry passes 1.
            retryCount++;
            RetryLoadRunnable runnable = new RetryLoadRunnable();
            handler.postDelayed(runnable, ApiClient.getRetryDelay(retryCount));
        }
    }

    private void onPageResponse(JsonNode node, boolean areLessonsFiltered) {
        LessonsResponse.Response response;
        try {
            // A parse failure is logged and treated like a request error, leaving pendingRequest
            // set for the retry.
            ObjectReader reader = JsonMapperHolder.getMapper().forType(LessonsResponse.Response.class);
            response = reader.readValue(node);
        } catch (IOException e) {
            Logger.logException(e);
            scheduleRetry(null);
            return;
        }
        // Cleared only after a successful parse.
        pendingRequest = null;

        List<JsonLesson> newLessons = response.getLessons();
        // The first page or a refresh replaces the adapter contents and ends the refresh spinner;
        // every later page is appended.
        if(refreshPending || isFirstLoad) {
            isFirstLoad = false;
            adapter.setLessons(newLessons, areLessonsFiltered);
            resetRefresh();
        } else {
            adapter.appendLessons(newLessons, areLessonsFiltered);
        }

        this.nextPageUrl = response.getNextPageUrl();
        // A null next-page URL ends paging and hides the footer; a non-null one leaves its
        // visibility unchanged.
        if(this.nextPageUrl == null) {
            setLoadingVisible(false);
        }
    }

    private boolean hasPendingRequest() {
        return pendingRequest != null;
    }

    private void resetRefresh() {
        refreshPending = false;
        swipeRefresh.setRefreshing(false);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts without the interface are rejected here, since onCreateView hands the listener to
        // the adapter.
        if(context instanceof LessonListFragment.OnListFragmentInteractionListener) {
            listener = (LessonListFragment.OnListFragmentInteractionListener)context;
        } else {
            throw new RuntimeException(
                context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    private void refresh(boolean clearAdapter) {
        // A filter change empties the list and shows the spinner at once; a swipe refresh keeps
        // the old rows until the new first page replaces them.
        if(clearAdapter) {
            adapter.setLessons(new ArrayList<>(), false);
            setLoadingVisible(true);
        }

        // Queued retries are dropped and the retry count reset so the fresh first-page request
        // starts its own retry sequence.
        handler.removeCallbacksAndMessages(null);
        if(pendingRequest != null){
            pendingRequest.i();
        }

        retryCount = 0;
        loadUrl(initialUrl);
    }

    private void setLoadingVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Queued retries are removed and pendingRequest is nulled, so a RetryLoadRunnable still
        // running finds nothing to retry.
        handler.removeCallbacksAndMessages(null);
        if(pendingRequest != null){
            pendingRequest.i();
            pendingRequest = null;
        }

        if(getActivity() != null) {
            // Pairs with the receiver registration in onCreateView, using the same
            // filterChangedReceiver object.
            u3.a_2.b(getActivity()).e(filterChangedReceiver);
        }

        if(recyclerView != null){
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Context context = getContext();
        if(context == null) {
            // With no context this returns before any key is written, and restoreState then finds
            // no matching filter state and restores no lessons.
            return;
        }

        // The loaded lessons are kept in local storage rather than in the bundle.
        LocalStore store = LocalStore.getInstance(context);
        store.put(LocalStore.CacheKey.LessonList, DocumentWrapper.wrap(adapter.getLessons()));

        outState.putString("InitialUrl", initialUrl);
        outState.putString("NextPageUrl", nextPageUrl);
        outState.putBoolean("IsFirstLoad", isFirstLoad);
        outState.putBoolean("ShowFilter", showFilter);
        // Saved so restoreState can reject the cached list when the filter changed while the
        // fragment was away.
        outState.putString("FilterState", filterView.getCurrentState());
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onLessonOpened(JsonLesson item, Content.ListableSection listableSection, Analytics.BrowseSection section);

        void onCourseOpened(JsonCourse item, Content.ListableSection listableSection, Analytics.BrowseSection section);
    }

    private class FilterConfigureListener implements LessonFilterView.FilterListener {
        @Override
        public void onFilterClick() {
            // Opens the filter configuration screen; the list itself reloads only when the
            // filter-changed broadcast arrives.
            Intent intent = new Intent(getActivity(), ConfigureFilterActivity.class);
            startActivity(intent);
        }
    }

    private class RetryLoadRunnable implements Runnable {
        @Override
        public void run() {
            // Runs only while attached, with the failed request still pending and a URL to reload;
            // onDestroyView nulls pendingRequest, and both it and refresh remove queued runnables.
            if(getActivity() != null && pendingRequest != null && lastRequestedUrl != null) {
                loadUrl(lastRequestedUrl);
            }
        }
    }
}
