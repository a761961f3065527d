/*
 * Shows the lessons the user has studied in a paged list, fetching each page with a Volley GET and
 * handing the lessons to a StudiedLessonsAdapter. onCreateView builds the list and requests the
 * first page. onPageResponse stores the next page URL, and scrollListener requests that URL once
 * the user scrolls near the end. Only one request is in flight at a time: the request field stays
 * set from sending until a page parses, which both blocks scroll loads and lets RetryLoadRunnable
 * resend currentUrl after a failure. Across recreation the items go to SessionStore and the paging
 * flags go to the Bundle.
 */
package org.pridara.duchinese.ui.fragments.read;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;

import org.pridara.duchinese.models.UserManager;

import adapters.StudiedLessonsAdapter;

import logging.ClientLogger;

import navigation.LessonNavigation;

import app.net.JsonNodeRequest;
import app.net.ApiClient;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.DocumentWrapper;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.models.json.LessonsResponse;
import org.pridara.duchinese.ui.fragments.lesson.LessonListAdapter;
import org.pridara.duchinese.ui.fragments.lesson.LessonListFragment;

import org.pridara.duchinese.services.storage.SessionStore;

import app.content2.Analytics;
import app.content2.JsonMapper;
import app.content2.Logger2;
import app.content2.Source;

import org.pridara.duchinese.catalog.CatalogItem;

/**
 * Lists the user's studied lessons page by page. The next page loads as the list scrolls near its
 * end, and failed loads are retried after a delay from ApiClient.retryTimeout.
 */
public class MarkedReadFragment extends Fragment {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private View loadingSpinner;
    private View emptyView;
    private View contentView;
    /**
     * URL of the next page as returned by the last response; null means there are no more pages,
     * which stops scroll loading and hides the spinner.
     */
    private String nextPageUrl;
    /**
     * URL of the most recent request, which RetryLoadRunnable sends again after a failure.
     */
    private String currentUrl;
    private String studiedUrl;

    /**
     * True until the first page has been handled; it decides whether a response replaces the items
     * or is appended to them.
     */
    private boolean isFirstLoad = true;
    /**
     * Number of failed loads so far, passed to ApiClient.retryTimeout to pick the retry delay.
     */
    private int retryCount = 0;

    /**
     * Runs delayed retries; its pending callbacks are removed in onDestroyView so a retry cannot
     * fire after the views are gone.
     */
    private final Handler handler = new Handler();
    private LessonListAdapter adapter;
    /**
     * Non-null from sending until a response parses, including while a retry waits;
     * hasPendingRequest reads it.
     */
    private JsonNodeRequest request;

    private OnListFragmentInteractionListener listener;

    public interface OnListFragmentInteractionListener extends LessonNavigation.Listener {
        void onBrowseLessons();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.attach(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_marked_read_list, container, false);
        Context context = view.getContext();

        recyclerView = view.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // Selections are forwarded to the host activity; the null checks cover clicks that arrive
        // after onDetach cleared the listener.
        adapter = new StudiedLessonsAdapter(context, new LessonListFragment.LessonListInteractionListener() {
            @Override
            public void onLessonSelected(JsonLesson lesson, Content.ListableSection section, Source filter) {
                if (listener != null) {
                    listener.openLesson(lesson, section, filter);
                }
            }
            @Override
            public void onCourseSelected(JsonCourse course, Content.ListableSection section, Source filter) {
                if (listener != null) {
                    listener.openCourse(course, section, filter);
                }
            }
        }, adapterListener);
        adapter.setSource(Source.MARKED_READ);
        adapter.setTitle(getString(R.string.section_studied_lessons));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setNestedScrollingEnabled(false);

        // Append loading view
        View readLoadingView = inflater.inflate(R.layout.fragment_loading, null);
        adapter.setFooterView(readLoadingView);

        // Keep references to the loading spinner and the empty state
        loadingSpinner = readLoadingView.findViewById(R.id.loading_spinner);
        emptyView = view.findViewById(R.id.empty);
        contentView = recyclerView;

        // A relative path starting at "/"; the configured segments are added as already-encoded,
        // so they are not escaped again. It is resolved through ApiClient.buildUri when
        // requested.
        studiedUrl = Uri.parse("/")
                .buildUpon()
                .appendEncodedPath(getString(R.string.server_api_root))
                .appendEncodedPath(getString(R.string.server_documents_studied_path))
                .toString();

        view.findViewById(R.id.button_goto_lessons).setOnClickListener(this::onGotoLessonsClicked);

        // If SessionStore holds no saved list, restoreState leaves isFirstLoad true and the first
        // page is fetched again below.
        if (savedInstanceState != null) {
            // Restore lessons and paging state
            restoreState(getContext(), savedInstanceState);
        }

        // Show the spinner by default
        setLoadingVisible(isFirstLoad || nextPageUrl != null);

        // Fetch the first page
        if (isFirstLoad) {
            requestPageUrl(studiedUrl);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            listener = (OnListFragmentInteractionListener) context;
        } else {
            // The host activity must implement the interface; attaching to any other context fails
            // at once.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lesson list goes to SessionStore and only the paging flags go in the Bundle. The
        // keys must match those read in restoreState.
        Context context = getContext();
        // Without a context neither the list nor the paging flags are saved, so a later restore
        // starts again from the first page.
        if (null == context) {
            return;
        }

        // Save lessons
        SessionStore.getInstance(context).save(SessionStore.Entry.MarkedReadList, DocumentWrapper.wrap(adapter.getItems()));

        // Store nextPageUrl
        outState.putString("NextPageUrl", nextPageUrl);

        // Store isFirstLoad
        outState.putBoolean("IsFirstLoad", isFirstLoad);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops any pending retry; together with cancelling the request, this keeps callbacks from
        // touching the destroyed views.
        handler.removeCallbacksAndMessages(null);

        if (request != null) {
            request.cancel();
            request = null;
        }
        // Reset so that a newly created view fetches the first page again, unless restoreState
        // brings back the saved flag.
        isFirstLoad = true;

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    private void onGotoLessonsClicked(View view) {
        if (listener != null) {
            listener.onBrowseLessons();
        }
    }

    private void restoreState(Context context, Bundle savedInstanceState) {
        // Restore saved lessons from persistent storage, if any
        List<DocumentWrapper.Document> lessons =
                SessionStore.getInstance(context).load(SessionStore.Entry.MarkedReadList);
        // An absent stored list means nothing was saved; the Bundle flags are then ignored too, so
        // the defaults stay in place.
        if (null == lessons) {
            return;
        }

        // Unwrap lessons
        adapter.setItems(DocumentWrapper.unwrap(lessons), false);

        // Restore nextPageUrl
        this.nextPageUrl = savedInstanceState.getString("NextPageUrl");

        // Restore isFirstLoad
        this.isFirstLoad = savedInstanceState.getBoolean("IsFirstLoad");
    }

    private boolean hasNoNextPageUrl() {
        return nextPageUrl == null;
    }

    private void setLoadingVisible(boolean isVisible) {
        loadingSpinner.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void showEmptyState(boolean isEmpty) {
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        contentView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private void requestPageUrl(String url) {
        Context context = getActivity();
        // A detached fragment and a null URL (the end of paging) send nothing.
        if (null == context) {
            return;
        }

        if (url == null) {
            return;
        }

        UserManager user = UserManager.getInstance(getActivity());
        ApiClient requestFactory = ApiClient.getInstance(getContext());

        // Build the URL with the required parameters
        Uri.Builder requestUrl = requestFactory.buildUri(url);

        // The "t" parameter is added only when a tracking id is available. The user parameters are
        // added only when logged in.
        String trackingId = ClientLogger.getTrackingId(getActivity());
        if (trackingId != null) {
            requestUrl.appendQueryParameter("t", trackingId);
        }

        if (user.isRegistered()) {
            requestUrl.appendQueryParameter("user[uuid]", user.getUuid());
            requestUrl.appendQueryParameter("user[token]", user.getToken());
        }

        // Recorded before sending so that a failure can retry the same page.
        currentUrl = url;
        // Successful responses go to onPageResponse and transport errors go to onRequestError.
        request = new JsonNodeRequest(Request.Method.GET, requestUrl.toString(), this::onPageResponse, this::onRequestError) {
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.HIGH;
            }
        };
        requestFactory.addToRequestQueue(request);
    }

    private void onPageResponse(JsonNode json) {
        LessonsResponse.Response lessonList;
        try {
            lessonList = JsonMapper.reader()
                    .forType(LessonsResponse.Response.class)
                    .readValue(json);
        } catch (IOException e) {
            Logger2.logException(e);
            // A response that cannot be parsed is handled like a network failure: request stays
            // set, so the scheduled retry sends currentUrl again.
            onRequestError(null);
            return;
        }

        // Cleared once parsing succeeds so the next page can be requested.
        request = null;

        List<? extends CatalogItem> lessons = lessonList.getLessons();

        // The first page either fills the adapter or, when it has no lessons, shows the empty
        // state; later pages are appended.
        if (isFirstLoad) {
            isFirstLoad = false;
            if (lessons.size() != 0) {
                adapter.setItems(lessons, false);
            } else {
                showEmptyState(true);
            }
        } else {
            adapter.addItems(lessons, false);
        }

        nextPageUrl = lessonList.getNextPageUrl();
        // When the last page arrives the footer spinner is hidden; it stays visible while more
        // pages remain.
        if (hasNoNextPageUrl()) {
            setLoadingVisible(false);
        }
    }

    private void onRequestError(VolleyError error) {
        // Each failure raises the count before the delay is chosen, so the first retry uses
        // retryTimeout(1).
        retryCount++;
        handler.postDelayed(new RetryLoadRunnable(), ApiClient.retryTimeout(retryCount));
    }

    private final StudiedLessonsAdapter.EmptyStateListener adapterListener = new StudiedLessonsAdapter.EmptyStateListener() {
        @Override
        public void onEmpty() {
            showEmptyState(true);
        }

        @Override
        public void onNotEmpty() {
            showEmptyState(false);
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            boolean triggerLoad = false;

            // Scrolling does nothing while a request or retry is outstanding or after the last
            // page has loaded.
            if (hasPendingRequest() || hasNoNextPageUrl()) {
                return;
            }

            // Only downward scrolls can trigger a load.
            if (dy > 0) {
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int itemCount = layoutManager.getItemCount();

                if (lastVisibleItem == RecyclerView.NO_POSITION) {
                    return;
                } else {
                    // Loads when fewer than five positions remain past the last visible one; with
                    // 20 items, last visible position 16 gives 4 and loads, while position 15
                    // gives 5 and does not.
                    triggerLoad = itemCount - lastVisibleItem < 5;
                }

                // Call requestPageUrl to load the next page
                if (triggerLoad) {
                    requestPageUrl(nextPageUrl);
                }
            }
        }
    };

    private boolean hasPendingRequest() {
        return request != null;
    }

    private class RetryLoadRunnable implements Runnable {
        @Override
        public void run() {
            // Retries only while the fragment is still attached and the failed request is still
            // recorded; a request cleared by a successful parse or by onDestroyView stops the
            // retry.
            if (getActivity() != null && request != null && currentUrl != null) {
                requestPageUrl(currentUrl);
            }
        }
    }
}
