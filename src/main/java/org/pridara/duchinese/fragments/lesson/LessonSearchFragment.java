/*
 * Runs a lesson search on the server for the query carried by an ACTION_SEARCH intent and lists
 * the results through LessonListAdapter. search builds and sends the request, and handleResults
 * fills the adapter. A network error, an unparsable body or a missing documents array each go
 * through scheduleRetry, which posts RetryRunnable to call search again after a delay. The request
 * field marks a search still waiting for results and is cleared only when a list is shown. Across
 * recreation the result list is kept in LocalStore, while the query and the isFirstLoad flag go in
 * the Bundle.
 */
package org.pridara.duchinese.fragments.lesson;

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

import java.io.IOException;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.DocumentWrapper;
import org.pridara.duchinese.models.json.JsonLesson;

import account.UserSession;

import auth.TokenStore;

import network.ApiClient;
import network.ApiRequest;

import storage.LocalStore;

import util.Analytics;
import util.JsonMapperHolder;

public class LessonSearchFragment extends Fragment {
	private LessonListFragment.OnListFragmentInteractionListener listener;
	private RecyclerView recyclerView;
	private LessonListAdapter adapter;
	private View loadingView;
	private View emptyView;
	/**
	 * Set by search and cleared only when results are shown, so RetryRunnable treats null as
	 * nothing left to retry.
	 */
	private ApiRequest request;
	private String query;
	/**
	 * Stays true until a result list has been shown; onCreateView searches again whenever it is
	 * still true, including after a restore.
	 */
	private boolean isFirstLoad = true;
	/**
	 * Incremented on every failure and passed to ApiClient.retryDelay to choose the wait before
	 * the next attempt.
	 */
	private int retryCount = 0;
	private final Handler handler = new Handler();

	public LessonSearchFragment() {
	}

	private void search(String query) {
		if (getActivity() == null) {
			return;
		}

		ApiClient client = ApiClient.of(getContext());
		// The URL carries the search path, format_version=2 and the query as q; the token and the
		// signed-in user's credentials are appended below only when present.
		Uri.Builder builder = client.baseUriBuilder().
				appendEncodedPath(getString(R.string.server_documents_search_path))
				.appendQueryParameter("format_version", "2")
				.appendQueryParameter("q", query);

		String uuid = TokenStore.getToken(getActivity());

		if (uuid != null) {
			builder.appendQueryParameter("t", uuid);
		}

		UserSession session = UserSession.get(getActivity());

		if (session != null && session.isSignedIn()) {
			builder.appendQueryParameter("user[uuid]", session.getUuid());
			builder.appendQueryParameter("user[token]", session.getToken());
		}

		// Sent at high priority; successful bodies go to handleResults and every error goes to
		// scheduleRetry.
		request = new ApiRequest(
				Request.Method.GET,
				builder.toString(),
				new Response.Listener<JsonNode>() {
					@Override
					public void onResponse(JsonNode response) {
					handleResults(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
					scheduleRetry(volleyError);
					}
				}) {
			@Override
			public Priority getPriority() { return Priority.HIGH; }
		};

		client.add(request);
	}

	private void scheduleRetry(VolleyError error) {
		retryCount++;
		handler.postDelayed(new RetryRunnable(), ApiClient.retryDelay(retryCount));
	}

	private class RetryRunnable implements Runnable {
		@Override
		public void run() {
			// Skips the retry once the fragment has left its activity, once results have cleared
			// request, or when there is no query.
			if (getActivity() == null || request == null || query == null) {
				return;
			}

			search(query);
		}
	}

	private void handleResults(JsonNode response) {
		// A null response, or one without a documents field, leaves items null, which is handled
		// as a failure below.
		JsonNode documentNode = response != null ? response.get("documents") : null;
		List<JsonLesson> items = null;

		if (documentNode != null) {
			try {
				// A parse failure schedules another attempt instead of showing anything.
				items = JsonMapperHolder.get().treeAsTokens(documentNode).readValueAs(new TypeReference<List<JsonLesson>>() {});
			} catch (IOException e) {
				scheduleRetry(null);
				return;
			}
		}

		if (items != null) {
			request = null;
			isFirstLoad = false;
			setLoadingVisible(false);
			// An empty list still clears request and isFirstLoad, then shows the no-results view.
			adapter.setItems(items, false);

			if (items.size() == 0) {
				setEmptyVisible(true);
			}
		} else {
			scheduleRetry(null);
		}
	}

	private boolean restoreState(Context context, Bundle state) {
		// The query is read before the cache check, so it is kept even when this returns false.
		query = state.getString("Query");

		List<DocumentWrapper> items = (List<DocumentWrapper>) LocalStore.getInstance(context).get(LocalStore.CacheKey.LessonList);

		// Without a cached list, isFirstLoad keeps its value and onCreateView falls back to the
		// intent.
		if (items == null) {
			return false;
		}

		adapter.setItems(DocumentWrapper.unwrap(items), false);
		isFirstLoad = state.getBoolean("IsFirstLoad");
		return true;
	}

	private void setLoadingVisible(boolean visible) {
		loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setEmptyVisible(boolean visible) {
		emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Drops queued retries and cancels the open request, so no result or retry arrives for
		// views that are gone.
		handler.removeCallbacksAndMessages(null);

		if (request != null) {
			request.cancel();
		}

		// Clear the adapter to free view references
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
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must handle lesson and course clicks; attaching to any other context fails at
		// once.
		if (context instanceof LessonListFragment.OnListFragmentInteractionListener) {
			listener = (LessonListFragment.OnListFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnListFragmentInteractionListener");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		Context context = getContext();
		if (context == null) {
			return;
		}

		// The result list goes to LocalStore rather than the Bundle; only the flag and the query
		// are saved in the state.
		LocalStore.getInstance(context).put(LocalStore.CacheKey.LessonList, DocumentWrapper.wrap((List<JsonLesson>)adapter.getItems()));
		state.putBoolean("IsFirstLoad", isFirstLoad);
		state.putString("Query", query);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_lesson_search_list, container, false);

		Context context = view.getContext();
		recyclerView = (RecyclerView) view.findViewById(R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		adapter = new LessonListAdapter(context, listener);
		adapter.setSection(Analytics.BrowseSection.SEARCH_RESULTS);
		adapter.setTitle(getString(R.string.section_search_results));
		recyclerView.setAdapter(adapter);

		// The spinner sits in the adapter's footer row, at the end of the list.
		View footer = inflater.inflate(R.layout.fragment_loading, null);
		adapter.setFooter(footer);
		loadingView = footer.findViewById(R.id.loading_spinner);
		emptyView = view.findViewById(R.id.no_results);

		// When the intent is not ACTION_SEARCH, query keeps whatever restoreState read, or null.
		if (savedInstanceState == null || !restoreState(getContext(), savedInstanceState)) {
			Intent intent = getActivity().getIntent();
			String action = intent.getAction();

			if (Intent.ACTION_SEARCH.equals(action)) {
				query = intent.getStringExtra(SearchManager.QUERY);
			}
		}

		// A restored list with isFirstLoad false is shown as is, without a new request.
		if (isFirstLoad) {
			search(query);
		} else {
			setLoadingVisible(false);
		}

		return view;
	}
}
