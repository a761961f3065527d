/*
 * Runs a single document search for the query of an ACTION_SEARCH intent and lists the results
 * with the shared lesson adapter, tagged with the search source. search builds the API URL and
 * queues the request. parseSearchResults maps the documents array and shows the rows, or passes a
 * bad reply to handleSearchError, which schedules RetrySearchTask. There is no paging, and a
 * restored fragment shows the results kept in SessionStore instead of searching again.
 */
package org.pridara.duchinese.ui.fragments.lesson;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import app.content2.Source;
import app.content2.JsonMapper;

import java.io.IOException;
import java.util.List;

import org.pridara.duchinese.models.UserManager;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.DocumentWrapper;
import org.pridara.duchinese.models.json.JsonLesson;

import app.net.ApiClient;
import app.net.JsonNodeRequest;

import logging.ClientLogger;

import org.pridara.duchinese.services.storage.SessionStore;
import org.pridara.duchinese.catalog.CatalogItem;

public class LessonSearchFragment extends Fragment {

    private LessonListFragment.LessonListInteractionListener listener;
    private RecyclerView recyclerView;
    private View loadingView;
    private View noResultsView;
    private LessonListAdapter adapter;
    /**
     * True until a search reply is applied; while it is still true, onCreateView starts a search.
     */
    private boolean firstLoad = true;
    /**
     * Each failure adds one and nothing here resets it, so the delay argument keeps rising across
     * retries.
     */
    private int retryCount = 0;
    private String query;
    /**
     * Set from queuing until a reply maps; RetrySearchTask goes ahead only while it is set.
     */
    private JsonNodeRequest request;
    /**
     * Posts RetrySearchTask; onDestroyView drops every pending post.
     */
    private final Handler handler = new Handler();

    public LessonSearchFragment() {
    }
    /**
     * Repeats the search for the current query, unless the fragment has left its activity or
     * request or query is null.
     */
    private class RetrySearchTask implements Runnable {
        @Override
        public void run() {
            if (getActivity() == null || request == null || query == null) {
                return;
            }

            search(query);
        }
    }

    private void search(String query) {
        if (getActivity() == null) {
            return;
        }

        final ApiClient client = ApiClient.getInstance(getContext());
        // The URL is the API base plus the search path, with format_version 2 and the query text
        // as q.
        final Uri.Builder builder = client.buildApiUri()
                .appendEncodedPath(getString(R.string.server_documents_search_path))
                .appendQueryParameter("format_version", "2")
                .appendQueryParameter("q", query);

        String trackingId = ClientLogger.getTrackingId(getActivity());

        if (trackingId != null) {
            builder.appendQueryParameter("t", trackingId);
        }

        UserManager userManager = UserManager.getInstance(getActivity());

        // Only registered users add their uuid and token.
        if (userManager != null && userManager.isRegistered()) {
            builder.appendQueryParameter("user[uuid]", userManager.getUuid());
            builder.appendQueryParameter("user[token]", userManager.getToken());
        }

        request = new JsonNodeRequest(Request.Method.GET, builder.toString(),
                new Response.Listener<JsonNode>() {
                    @Override
                    public void onResponse(JsonNode json) {
                        parseSearchResults(json);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleSearchError(error);
                    }
                }
        ) {
            // Queue priority raised above the default.
            @Override
            public Priority getPriority() {
                return Priority.HIGH;
            }
        };

        client.addToRequestQueue(request);
    }

    /**
     * Every failure schedules another attempt, with the delay taken from ApiClient.retryTimeout
     * for the number of failures so far. request stays set, so the retry task goes ahead.
     */
    private void handleSearchError(VolleyError error) {
        retryCount += 1;

        handler.postDelayed(new RetrySearchTask(), ApiClient.retryTimeout(retryCount));
    }

    /**
     * Results come only from the documents field. A null node, a missing field or an IOException
     * while mapping each counts as a failed attempt and is retried, with request still set and the
     * spinner still showing.
     */
    private void parseSearchResults(JsonNode node) {
        List<JsonLesson> lessons;
        JsonNode lessonNode = node != null ? node.get("documents") : null;

        if (lessonNode != null) {
            try {
                lessons = JsonMapper.mapper().treeAsTokens(lessonNode).readValueAs(new TypeReference<List<JsonLesson>>(){});
            }
            catch (IOException e) {
                handleSearchError(null);
                return;
            }
        }
        else {
            lessons = null;
        }

        // Example: a documents array of three lessons shows three rows and hides the spinner; an
        // empty array hides the spinner and shows the no-results view.
        if (lessons != null) {
            request = null;

            firstLoad = false;
            setLoadingVisible(false);
            adapter.setItems(lessons, false);

            if (lessons.size() == 0) {
                setNoResultsVisible(true);
            }
        }
        else {
            handleSearchError(null);
        }
    }

    /**
     * Returns false when SessionStore holds no saved results, so onCreateView takes the query from
     * the intent instead; the bundle's query is read before that check either way.
     */
    private boolean restoreState(Context context, Bundle savedInstanceState) {
        query = savedInstanceState.getString("Query");

        List<DocumentWrapper.Document> lessons = SessionStore.getInstance(context).load(SessionStore.Entry.SearchResults);
        if (lessons == null) {
            return false;
        }

        adapter.setItems(DocumentWrapper.unwrap(lessons), false);
        // Read only when the saved list is present; otherwise firstLoad keeps its current value.
        firstLoad = savedInstanceState.getBoolean("IsFirstLoad");

        return true;
    }

    /**
     * Builds the list with a footer spinner and a no-results view, then restores saved results or
     * reads the query from the intent; a search runs only while firstLoad is still true.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_search_list, container, false);

        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new LessonListAdapter(context, listener);
        adapter.setSource(Source.SEARCH);
        adapter.setTitle(getString(R.string.section_search_results));
        recyclerView.setAdapter(adapter);

        View footer = inflater.inflate(R.layout.fragment_loading, null);
        adapter.setFooterView(footer);
        loadingView = footer.findViewById(R.id.loading_spinner);

        noResultsView = view.findViewById(R.id.no_results);

        // The intent query is used on a fresh start or when the saved list is gone; an intent
        // without ACTION_SEARCH leaves query unchanged.
        if (savedInstanceState == null || !restoreState(getContext(), savedInstanceState)) {
            final Intent intent = getActivity().getIntent();

            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                query = intent.getStringExtra(SearchManager.QUERY);
            }
        }

        if (firstLoad) {
            search(query);
        }
        else {
            // Restored results are complete, since search has no further pages, so the spinner is
            // hidden.
            setLoadingVisible(false);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops waiting retries and cancels the outstanding request so no reply reaches the
        // destroyed view.
        handler.removeCallbacksAndMessages(null);

        if (request != null) {
            request.cancel();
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

        // The list goes to SessionStore; the bundle holds only the query and the first-load flag.
        SessionStore.getInstance(context)
                .save(SessionStore.Entry.SearchResults, DocumentWrapper.wrap(adapter.getItems()));

        state.putBoolean("IsFirstLoad", firstLoad);
        state.putString("Query", query);
    }

    /**
     * The host activity must implement LessonListFragment's listener, which onCreateView passes to
     * the adapter.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LessonListFragment.LessonListInteractionListener) {
            listener = (LessonListFragment.LessonListInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    private void setLoadingVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shown by parseSearchResults when a search returns an empty list.
     */
    private void setNoResultsVisible(boolean visible) {
        noResultsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
