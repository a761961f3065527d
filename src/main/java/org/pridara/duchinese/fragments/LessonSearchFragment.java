/*
 * Runs a server-side lesson search for the query from the launching search intent and shows the
 * matching lessons in a list whose header row holds a loading spinner. performSearch builds the
 * GET request, handleResponse parses the "documents" array into the adapter, and any failure goes
 * through handleError, which schedules SearchRetryTask to resubmit the same pending request after
 * a delay. The pending request, the retry counter and the Handler are shared by these steps.
 * resetSearch clears all three before starting again when a subscription-token broadcast arrives.
 * Results survive recreation through AppStorage plus the saved Bundle.
 */
package org.pridara.duchinese.fragments;

import android.app.Activity;
import android.app.SearchManager;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.account.UserAccount;
import org.pridara.duchinese.models.json.DocumentWrapper;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.storage.AppStorage;
import org.pridara.duchinese.util.ActivityUtils;
import org.pridara.duchinese.util.JsonUtils;

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the {@link LessonFragment.LessonSelectionListener}
 * interface.
 */
public class LessonSearchFragment extends Fragment {

    /**
     * Host activity, set in onAttach and handed to the adapter for lesson and course taps; cleared
     * in onDetach.
     */
    private LessonFragment.LessonSelectionListener listener;
    private LessonAdapter adapter;
    private View loadingView;
    private View noResultsView;
    /**
     * True until a response has been parsed. It decides whether onCreateView starts a search or
     * keeps the restored list, and it is saved as "IsFirstLoad".
     */
    private boolean firstLoad = true;
    /**
     * Request still waiting for a successful response. SearchRetryTask resubmits this same object,
     * and handleResponse nulls it so no later retry sends it again.
     */
    private org.pridara.duchinese.network.ApiRequest searchRequest;

    private RecyclerView recyclerView;

    private String query;
    /**
     * Failures since the last reset, passed to NetworkManager.getRetryDelay to pick the next wait;
     * resetSearch puts it back to 0.
     */
    private int retryCount = 0;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the fragment. Clearing it cancels any queued retries.
     */
    private final Handler handler = new Handler();


    /**
     * Restarts the search on each local "SubscriptionTokenChanged" broadcast, so results are
     * fetched again with the current token.
     */
    private BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resetSearch();
        }
    };


    public LessonSearchFragment() {
    }

    /**
     * Returns early when detached, because getString and the token and account lookups need the
     * activity. Example: query "cat" with a token and a logged-in account yields format_version=2,
     * q=cat, t, user[uuid] and user[token], each value encoded by Uri.Builder.
     */
    private void performSearch(String searchQuery) {
        if (getActivity() == null) {
            return;
        }
        org.pridara.duchinese.network.NetworkManager networkManager = org.pridara.duchinese.network.NetworkManager.getInstance(getContext());
        Uri.Builder urlBuilder = networkManager.getBaseUriBuilder()
                .appendEncodedPath(getString(R.string.server_documents_search_path))
                .appendQueryParameter("format_version", "2")
                .appendQueryParameter("q", searchQuery);
        if (org.pridara.duchinese.subscription.AuthTokens.hasToken(getActivity())) {
            String token = org.pridara.duchinese.subscription.AuthTokens.getToken(getActivity());
            urlBuilder.appendQueryParameter("t", token);
        }
        UserAccount acct = UserAccount.getInstance(getActivity());
        if (acct != null && acct.isLoggedIn()) {
            urlBuilder.appendQueryParameter("user[uuid]", acct.getUuid());
            urlBuilder.appendQueryParameter("user[token]", acct.getToken());
        }
        org.pridara.duchinese.network.ApiRequest request = new org.pridara.duchinese.network.ApiRequest(
                Request.Method.GET,
                urlBuilder.toString(),
                new Response.Listener<JsonNode>() {
                    @Override
                    public void onResponse(JsonNode document) {
                        handleResponse(document);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(error);
                    }
                }) {
            // d() is overridden to return Priority.HIGH for this request.
            @Override
            public Priority d() {
                return Priority.HIGH;
            }
        };
        // Stored before queuing so that resetSearch, onDestroy and the retry task can reach it.
        searchRequest = request;
        networkManager.addRequest(request);
    }

    private void setLoadingVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setNoResultsVisible(boolean visible) {
        noResultsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The list is emptied and the spinner shown first. Then queued retries are removed, so none
     * resubmits the old request, and a() is called on that request. The counter is reset only
     * after that, and then the new search starts.
     */
    private void resetSearch() {
        adapter.setLessons(new ArrayList<>(), false);
        setLoadingVisible(true);
        handler.removeCallbacksAndMessages(null);
        if (searchRequest != null) {
            searchRequest.a();
        }
        retryCount = 0;
        performSearch(query);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending retries so no SearchRetryTask runs after destruction.
        handler.removeCallbacksAndMessages(null);
        if (searchRequest != null) {
            searchRequest.a();
        }
        Activity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(tokenReceiver);
        }
        // Detaching the adapter drops the list's reference to it before the field is cleared.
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
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        // The lesson list goes to the AppStorage singleton under CacheKey.LessonList, a key
        // MarkedReadFragment also writes. The Bundle carries only the flag and the query.
        AppStorage appStorage = AppStorage.getInstance();
        appStorage.put(AppStorage.CacheKey.LessonList, DocumentWrapper.wrap(adapter.getLessons()));
        outState.putBoolean("IsFirstLoad", firstLoad);
        outState.putString("Query", query);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lesson_search_list, container, false);
        // Set the adapter
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new LessonAdapter(context, listener);
        adapter.setListMode(ActivityUtils.LessonListMode.SEARCH);
        recyclerView.setAdapter(adapter);
        // Inflated without a parent and installed as the adapter's header, so the spinner shows as
        // the first row of the list.
        View topView = inflater.inflate(R.layout.fragment_loading, null);
        adapter.setHeaderView(topView);
        loadingView = topView.findViewById(R.id.loading_spinner);
        noResultsView = view.findViewById(R.id.no_results);

        boolean restored =  false;
        // restoreState returns false when AppStorage holds no list. firstLoad then keeps its
        // initial true, and a fresh search runs below.
        if (savedInstanceState != null) {
            restored = restoreState(getContext(), savedInstanceState);
        }

        // Only when nothing was restored is the query taken from the intent, overwriting any query
        // already read from the Bundle. A non-ACTION_SEARCH intent leaves it as it was.
        if (!restored) {
            // Take the search query from the launching intent.
            Intent intent = getActivity().getIntent();
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                query = intent.getStringExtra(SearchManager.QUERY);
            }

        }

        // Example: a recreation with a cached list and IsFirstLoad false hides the spinner and
        // shows the cache. A save made before the first response (true) searches again.
        if (firstLoad) {
            performSearch(query);
        } else {
            setLoadingVisible(false);
        }

        Activity activity = getActivity();
        if (activity != null) {
            // Unregistering first keeps a repeated onCreateView from registering the same receiver
            // twice.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(tokenReceiver);
            LocalBroadcastManager.getInstance(activity).registerReceiver(tokenReceiver, new IntentFilter("SubscriptionTokenChanged"));
        }

        return view;
    }

    /**
     * The query is read before the cache is checked, so even a false return leaves the saved query
     * in place.
     */
    private boolean restoreState(Context ctx, Bundle savedInstanceState) {
        query = savedInstanceState.getString("Query");
        AppStorage appStorage = AppStorage.getInstance();
        List lessons = (List) appStorage.get(AppStorage.CacheKey.LessonList);
        if (lessons == null) {
            return false;
        }
        adapter.setLessons(DocumentWrapper.unwrap(lessons), false);
        firstLoad = savedInstanceState.getBoolean("IsFirstLoad");
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws when the host lacks the listener, since onCreateView passes it straight to the
        // adapter.
        if (context instanceof LessonFragment.LessonSelectionListener) {
            listener = (LessonFragment.LessonSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * Example: {"documents": []} gives an empty list, which ends loading and shows the no-results
     * view. {} or a null document leaves lessons null and goes to handleError, as does an
     * IOException while parsing.
     */
    private void handleResponse(JsonNode document) {
        JsonNode documentsNode = document != null
                ? document.get("documents")
                : null;
        List<JsonLesson> lessons = null;
        if (documentsNode != null) {
            // Read the documents from the response.
            try {
                ObjectMapper objectMapper = JsonUtils.getObjectMapper();
                lessons = objectMapper.treeAsTokens(documentsNode).readValueAs(new TypeReference<List<JsonLesson>>() {});
            } catch (IOException e) {
                handleError(null);
                return;
            }
        }

        if (lessons != null) {
            // Clearing the pending request marks success, so a retry task still queued finds
            // nothing to resend.
            searchRequest = null;
            firstLoad = false;
            setLoadingVisible(false);
            adapter.setLessons(lessons, false);
            setNoResultsVisible(lessons.size() == 0);
        } else {
            handleError(null);
        }
    }

    /**
     * The error is not inspected, so every failure is handled the same way. Example: the third
     * failure in a row posts a retry after getRetryDelay(3) milliseconds.
     */
    private void handleError(VolleyError volleyError) {
        retryCount++;
        long delay = org.pridara.duchinese.network.NetworkManager.getRetryDelay(retryCount);
        handler.postDelayed(new LessonSearchFragment.SearchRetryTask(), delay);
    }

    /**
     * Resubmits the stored request object instead of building a new URL, so it carries the token
     * and account values from when it was built. It skips the resend when detached or after
     * success.
     */
    private class SearchRetryTask implements Runnable {
        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }
            if (searchRequest != null) {
                org.pridara.duchinese.network.NetworkManager.getInstance(getContext()).addRequest(searchRequest);
            }
        }
    }
}
