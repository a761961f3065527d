/*
 * Lists the lessons the user has marked as read. onCreateView takes the marked IDs from
 * DocumentProgressStore, loadLessons asks the server for those documents in one GET, and
 * handleResponse fills the adapter or shows the empty panel. Failures go to handleError, which
 * schedules LoadRetryTask to resubmit the pending request after a delay; the request, the retry
 * count and the Handler are shared by these steps. A local token-change broadcast triggers
 * reloadLessons, which clears that state and fetches again. Taps and the go-to-lessons button
 * reach the host through OnMarkedLessonListener.
 */
package org.pridara.duchinese.fragments;

import android.app.Activity;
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
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.storage.AppStorage;
import org.pridara.duchinese.storage.DocumentProgressStore;
import org.pridara.duchinese.util.ActivityUtils;
import org.pridara.duchinese.util.CourseFormatter;
import org.pridara.duchinese.util.JsonUtils;
import org.pridara.duchinese.views.MarkedReadAdapter;

/**
 * A fragment representing a list of Marks read.
 * Activities containing this fragment MUST implement the {@link OnMarkedLessonListener}
 * interface.
 */
public class MarkedReadFragment extends Fragment {

    /**
     * Declared as LessonAdapter, but it holds the MarkedReadAdapter built in onCreateView.
     */
    private LessonAdapter adapter;
    private View loadingView;
    private View emptyView;
    private View contentView;
    /**
     * True until a response has been parsed. It is saved as "IsFirstLoad" and read back in
     * restoreState.
     */
    private boolean firstLoad = true;
    /**
     * Pending request. LoadRetryTask resubmits this object, and handleResponse nulls it on
     * success.
     */
    private org.pridara.duchinese.network.ApiRequest lessonsRequest;
    /**
     * IDs read from DocumentProgressStore in onCreateView. When the list is empty, no request is
     * made and the empty panel is shown.
     */
    List<String> markedIds = new ArrayList<>();

    private RecyclerView recyclerView;

    private OnMarkedLessonListener listener;

    private int retryCount = 0;
    private final Handler handler = new Handler();

    /**
     * Calls reloadLessons on each "SubscriptionTokenChanged" local broadcast. It is registered in
     * onCreateView and unregistered in onDestroyView and onDestroy.
     */
    private BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadLessons();
        }
    };

    /**
     * Passed to MarkedReadAdapter. When the adapter calls these methods, the empty panel and the
     * list swap visibility.
     */
    private final MarkedReadAdapter.EmptyStateListener emptyStateListener = new MarkedReadAdapter.EmptyStateListener() {
        public void onListEmpty() {
            setEmptyVisible(true);
        }
        public void onListNotEmpty() {
            setEmptyVisible(false);
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MarkedReadFragment() {
    }

    private void setLoadingVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The empty panel and the list are exclusive: showing one sets the other to GONE.
     */
    private void setEmptyVisible(boolean visible) {
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        contentView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Does nothing when no IDs are marked. Otherwise it clears the list, shows the spinner, drops
     * queued retries and calls a() on the old request before resetting the counter. This way no
     * stale retry resends the old request once the new one is queued.
     */
    private void reloadLessons() {
        if (markedIds.size() == 0) {
            return;
        }
        adapter.setLessons(new ArrayList<JsonLesson>(), false);
        setLoadingVisible(true);
        handler.removeCallbacksAndMessages(null);
        if (lessonsRequest != null) {
            lessonsRequest.a();
        }
        retryCount = 0;
        loadLessons(markedIds);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels queued retries so no LoadRetryTask runs after destruction.
        handler.removeCallbacksAndMessages(null);
        if (lessonsRequest != null) {
            lessonsRequest.a();
        }
        Activity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(tokenReceiver);
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onCreateView, so the next view creation can register the
        // receiver again without doubling it.
        super.onDestroyView();
        Activity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(tokenReceiver);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        // Uses the same AppStorage key as LessonSearchFragment. Only the list and the first-load
        // flag are saved; the IDs are read again in onCreateView.
        AppStorage appStorage = AppStorage.getInstance();
        appStorage.put(AppStorage.CacheKey.LessonList, DocumentWrapper.wrap(adapter.getLessons()));
        outState.putBoolean("IsFirstLoad", firstLoad);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Passes the host activity to ActivityUtils.onMarkedReadCreated once the activity has been
        // created.
        ActivityUtils.onMarkedReadCreated(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_marked_read_list, container, false);

        // Read again on every view creation, so marks changed while the view was gone are picked
        // up.
        markedIds = DocumentProgressStore.getInstance(getContext()).getMarkedReadIds();

        // Set the adapter
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Wraps the host listener and checks it on each tap, so taps after onDetach are dropped
        // instead of reaching a null listener.
        adapter = new MarkedReadAdapter(context, new LessonFragment.LessonSelectionListener() {
            @Override
            public void onLessonSelected(JsonLesson lesson, ActivityUtils.LessonListMode mode) {
                if (listener != null) {
                    listener.onLessonSelected(lesson, mode);
                }
            }

            @Override
            public void onCourseSelected(JsonCourse course, ActivityUtils.LessonListMode mode) {
                if (listener != null) {
                    listener.onCourseSelected(course, mode);
                }
            }
        }, emptyStateListener);
        adapter.setListMode(ActivityUtils.LessonListMode.MARKED_READ);
        recyclerView.setAdapter(adapter);
        // Header row holding the spinner, so loading shows as the first row of the list.
        View topView = inflater.inflate(R.layout.fragment_loading, null);
        adapter.setHeaderView(topView);
        loadingView = topView.findViewById(R.id.loading_spinner);
        emptyView = view.findViewById(R.id.empty);
        contentView = recyclerView;
        // Forwards clicks to the host's onGoToLessons while attached.
        View gotoLessons = view.findViewById(R.id.button_goto_lessons);
        gotoLessons.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onGoToLessons();
                }
            }
        });

        if (savedInstanceState != null) {
            restoreState(getContext(), savedInstanceState);
        }

        // Loads when nothing was saved or the save came before the first response. Example: a
        // fresh start with IDs ["a","b"] loads them, while a fresh start with no IDs shows the
        // empty panel and sends no request. A recreation with a cached list and IsFirstLoad false
        // only hides the spinner.
        if (firstLoad || savedInstanceState == null) {
            if (markedIds.size() > 0) {
                loadLessons(markedIds);
            } else {
                setEmptyVisible(true);
            }
        } else {
            setLoadingVisible(false);
        }

        Activity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(tokenReceiver, new IntentFilter("SubscriptionTokenChanged"));
        }

        return view;
    }

    /**
     * Leaves firstLoad at true when AppStorage has no list, which makes onCreateView load again.
     */
    private void restoreState(Context ctx, Bundle savedInstanceState) {
        AppStorage appStorage = AppStorage.getInstance();
        List unmarked = (List) appStorage.get(AppStorage.CacheKey.LessonList);
        if (unmarked == null) {
            return;
        }
        adapter.setLessons(DocumentWrapper.unwrap(unmarked), false);
        firstLoad = savedInstanceState.getBoolean("IsFirstLoad");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws if the host does not implement OnMarkedLessonListener.
        if (context instanceof OnMarkedLessonListener) {
            listener = (OnMarkedLessonListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * Returns early when detached, since the token and account lookups need the activity. The IDs
     * are joined by CourseFormatter.join with "," into one ids parameter, so every marked document
     * is requested at once. The t, user[uuid] and user[token] parameters are added only when a
     * token or a logged-in account exists.
     */
    private void loadLessons(List<String> docIds) {
        if (getActivity() == null) {
            return;
        }
        org.pridara.duchinese.network.NetworkManager networkManager = org.pridara.duchinese.network.NetworkManager.getInstance(getContext());
        Uri.Builder retrieveUrlBuilder = networkManager.getBaseUriBuilder()
                .appendEncodedPath(getString(R.string.server_documents_select_path));
        if (org.pridara.duchinese.subscription.AuthTokens.hasToken(getActivity())) {
            String token = org.pridara.duchinese.subscription.AuthTokens.getToken(getActivity());
            retrieveUrlBuilder.appendQueryParameter("t", token);
        }
        if (docIds != null) {
            String docString = CourseFormatter.join(docIds, ",");
            retrieveUrlBuilder.appendQueryParameter("ids", docString);
        }
        UserAccount acct = UserAccount.getInstance(getActivity());
        if (acct != null && acct.isLoggedIn()) {
            retrieveUrlBuilder.appendQueryParameter("user[uuid]", acct.getUuid());
            retrieveUrlBuilder.appendQueryParameter("user[token]", acct.getToken());
        }
        org.pridara.duchinese.network.ApiRequest request = new org.pridara.duchinese.network.ApiRequest(
                Request.Method.GET,
                retrieveUrlBuilder.toString(),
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
        lessonsRequest = request;
        networkManager.addRequest(request);
    }

    /**
     * Example: {"documents": []} ends loading and shows the empty panel without touching the
     * adapter. {}, a null document or an IOException while parsing goes to handleError for a
     * retry.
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
            // Nulling the request marks success, so a retry task already queued has nothing to
            // resend.
            lessonsRequest = null;
            setLoadingVisible(false);
            firstLoad = false;
            if (lessons.size() > 0) {
                adapter.setLessons(lessons, false);
            } else {
                setEmptyVisible(true);
            }
        } else {
            handleError(null);
        }
    }

    /**
     * Each failure raises retryCount and waits getRetryDelay(retryCount) milliseconds before
     * LoadRetryTask runs. The error itself is not examined.
     */
    private void handleError(VolleyError volleyError) {
        retryCount++;
        long delay = org.pridara.duchinese.network.NetworkManager.getRetryDelay(retryCount);
        handler.postDelayed(new LoadRetryTask(), delay);
    }

    /**
     * Resubmits the same request object, so its URL keeps the IDs and token from when it was
     * built. It skips the resend when detached or once success has cleared the request.
     */
    private class LoadRetryTask implements Runnable {
        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }
            if (lessonsRequest != null) {
                org.pridara.duchinese.network.NetworkManager.getInstance(getContext()).addRequest(lessonsRequest);
            }
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnMarkedLessonListener {
        /**
         * Forwarded from the adapter's course and lesson taps while the fragment is attached.
         */
        void onCourseSelected(JsonCourse course, ActivityUtils.LessonListMode mode);
        void onLessonSelected(JsonLesson lesson, ActivityUtils.LessonListMode mode);
        /**
         * Fired by the go-to-lessons button.
         */
        void onGoToLessons();
    }
}
