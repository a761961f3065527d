/*
 * Shows studied lessons as a paged list. The first page is loaded from startUrl, and each later
 * page from the next-page URL the server returns. loadPage sends the request, and onPageLoaded
 * parses the body and either fills or extends the adapter. On errors or unreadable bodies,
 * scheduleRetry re-sends lastRequestedUrl after a delay. The scroll listener asks for a page only
 * while no request is open and a next URL exists, so request, nextPageUrl and isFirstLoad together
 * gate paging. An empty list shows a view whose button asks the host to go to the lessons.
 */
package org.pridara.duchinese.fragments.read;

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
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.util.List;

import interaction.InteractionHost;

import listing.ListStateHelper;

import org.pridara.duchinese.R;
import org.pridara.duchinese.fragments.lesson.LessonListAdapter;
import org.pridara.duchinese.fragments.lesson.LessonListFragment;
import org.pridara.duchinese.models.json.Content;
import org.pridara.duchinese.models.json.DocumentWrapper;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.models.json.LessonsResponse;

import account.UserSession;

import auth.TokenStore;

import network.ApiClient;
import network.ApiRequest;

import storage.LocalStore;

import util.Analytics;
import util.JsonMapperHolder;
import util.Logger;

public class MarkedReadFragment extends Fragment {
	private OnGoToLessonsListener listener;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private LessonListAdapter adapter;
	private View loadingView;
	private View emptyView;
	private View listView;
	/**
	 * Non-null while a page request is open; the scroll listener waits for it to clear before
	 * paging further.
	 */
	private ApiRequest request;
	private String startUrl;
	private String nextPageUrl;
	/**
	 * Holds the page URL before tokens are appended, so a retry rebuilds it with the credentials
	 * current at that time.
	 */
	private String lastRequestedUrl;
	private boolean isFirstLoad = true;
	private int retryCount = 0;
	private final Handler handler = new Handler();

	public MarkedReadFragment() {
	}

	private void loadPage(String pageUrl) {
		if (getActivity() == null) {
			return;
		}

		if (pageUrl == null) {
			return;
		}

		UserSession session = UserSession.get(getActivity());
		ApiClient client = ApiClient.of(getContext());
		// The page URL is relative, either startUrl or one from the server, and buildPageUrl turns
		// it into the builder that the token and user parameters are added to.
		Uri.Builder builder = client.buildPageUrl(pageUrl);

		String uuid = TokenStore.getToken(getActivity());

		if (uuid != null) {
			builder.appendQueryParameter("t", uuid);
		}

		if (session.isSignedIn()) {
			builder.appendQueryParameter("user[uuid]", session.getUuid());
			builder.appendQueryParameter("user[token]", session.getToken());
		}

		lastRequestedUrl = pageUrl;
		// Sent at high priority; parsed bodies go to onPageLoaded and errors to scheduleRetry, and
		// request stays set meanwhile, so no other page is asked for.
		request = new ApiRequest(Request.Method.GET, builder.toString(), this::onPageLoaded, this::scheduleRetry) {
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
			// Gives up once the fragment is detached, once onDestroyView has cleared request, or
			// if no page was ever requested.
			if (getActivity() == null || request == null || lastRequestedUrl == null) {
				return;
			}

			loadPage(lastRequestedUrl);
		}
	}

	private void onPageLoaded(JsonNode rootNode) {
		// Clearing request once the response parses lets the scroll listener ask for the next page
		// once this response is handled.
		LessonsResponse.Response response;

		try {
			ObjectReader reader = JsonMapperHolder.get().forType(LessonsResponse.Response.class);
			response = reader.readValue(rootNode);
		} catch (IOException e) {
			// A body that does not map to LessonsResponse.Response is logged and fetched again,
			// with request still set.
			Logger.error(e);
			scheduleRetry(null);
			return;
		}

		request = null;
		List<JsonLesson> items = response.getLessons();

		// The first page replaces the adapter contents, or shows the empty view if it has no
		// lessons; later pages are appended.
		if (isFirstLoad) {
			isFirstLoad = false;

			if (items.size() != 0) {
				adapter.setItems(items, false);
			} else {
				setEmptyVisible(true);
			}
		} else {
			adapter.addItems(items, false);
		}

		// A null next URL ends paging: the footer spinner is hidden and the scroll listener stops
		// asking for pages.
		nextPageUrl = response.getNextPageUrl();

		if (nextPageUrl == null) {
			setLoadingVisible(false);
		}
	}

	private boolean isRequestInFlight() {
		return request != null;
	}

	private boolean hasNoNextPageUrl() {
		return nextPageUrl == null;
	}


	/**
	 * The adapter reports here when its list turns empty or non-empty, toggling the empty view to
	 * match.
	 */
	private final ListStateHelper.ListStateListener adapterCallbacks = new ListStateHelper.ListStateListener() {
		@Override
		public void onEmpty() {
			setEmptyVisible(true);
		}

		@Override
		public void onNotEmpty() {
			setEmptyVisible(false);
		}
	};

	/**
	 * Given to the adapter in place of the host, so clicks after onDetach has cleared listener are
	 * dropped.
	 */
	private LessonListFragment.OnListFragmentInteractionListener internalListener =
			new LessonListFragment.OnListFragmentInteractionListener() {
				@Override
				public void onCourseOpened(JsonCourse item, Content.ListableSection section, Analytics.BrowseSection browseSection) {
					if (listener != null) {
						listener.onCourseOpened(item, section, browseSection);
					}
				}

				@Override
				public void onLessonOpened(JsonLesson item, Content.ListableSection section, Analytics.BrowseSection browseSection) {
					if (listener != null) {
						listener.onLessonOpened(item, section, browseSection);
					}
				}
			};

	private void onGoToLessonsClicked(View view) {
		if (listener != null) {
			listener.onGoToLessons();
		}
	}

	private void restoreState(Context context, Bundle state) {
		List<DocumentWrapper> items = (List<DocumentWrapper>) LocalStore.getInstance(context).get(LocalStore.CacheKey.LessonList);

		// Without a cached list, isFirstLoad and nextPageUrl keep their current values and
		// onCreateView decides from those.
		if (items == null) {
			return;
		}

		adapter.setItems(DocumentWrapper.unwrap(items), false);
		nextPageUrl = state.getString("NextPageUrl");
		isFirstLoad = state.getBoolean("IsFirstLoad");
	}

	private void setLoadingVisible(boolean visible) {
		loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setEmptyVisible(boolean visible) {
		emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
		// The list is hidden whenever the empty view is shown, so only one of the two is visible
		// at a time.
		listView.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		handler.removeCallbacksAndMessages(null);

		if (request != null) {
			request.cancel();
			// Clearing request here means a later view does not treat the cancelled request as
			// still open.
			request = null;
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
		if (context instanceof OnGoToLessonsListener) {
			listener = (OnGoToLessonsListener) context;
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

		// The rows go to LocalStore rather than the Bundle; only the next URL and the flag are
		// saved in the state.
		LocalStore.getInstance(context).put(LocalStore.CacheKey.LessonList, DocumentWrapper.wrap((List<JsonLesson>)adapter.getItems()));
		state.putString("NextPageUrl", nextPageUrl);
		state.putBoolean("IsFirstLoad", isFirstLoad);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.init(getActivity());
	}

	private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// Paging happens only on downward scrolls, with no request open and a next page known.
			if (isRequestInFlight() || hasNoNextPageUrl() || dy <= 0) {
				return;
			}

			int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
			int itemCount = layoutManager.getItemCount();

			// NO_POSITION means no row is laid out yet, so there is nothing to measure.
			if (lastVisibleItem == RecyclerView.NO_POSITION) {
				return;
			}

			// Load the next page when close to the end of the list
			if ((itemCount - lastVisibleItem) < 5) {
				// With 30 rows and row 26 last visible, 30 − 26 = 4 is under 5, so the next page
				// is requested; with row 25 last visible, the gap of 5 waits.
				loadPage(nextPageUrl);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_marked_read_list, container, false);

		Context context = view.getContext();
		recyclerView = (RecyclerView) view.findViewById(R.id.list);
		layoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new LessonListAdapter(context, internalListener, adapterCallbacks);
		adapter.setSection(Analytics.BrowseSection.STUDIED_LESSONS);
		adapter.setTitle(getString(R.string.section_studied_lessons));
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(scrollListener);
		recyclerView.setNestedScrollingEnabled(false);

		View footer = inflater.inflate(R.layout.fragment_loading, null);
		adapter.setFooter(footer);
		loadingView = footer.findViewById(R.id.loading_spinner);
		emptyView = view.findViewById(R.id.empty);
		listView = recyclerView;
		// Built relative to "/" from the API root and the studied-documents path; loadPage hands
		// it to buildPageUrl like any next URL from the server.
		startUrl = Uri.parse("/").buildUpon().
				appendEncodedPath(getString(R.string.server_api_root)).
				appendEncodedPath(getString(R.string.server_documents_studied_path)).toString();

		View goToButton = view.findViewById(R.id.button_goto_lessons);
		goToButton.setOnClickListener(this::onGoToLessonsClicked);

		// A fresh view starts from page one; a restored one keeps its cached rows and resumes from
		// the saved next URL.
		if (savedInstanceState != null) {
			restoreState(getContext(), savedInstanceState);
		} else {
			isFirstLoad = true;
			nextPageUrl = null;
		}

		// The spinner stays visible while the first page is pending or more pages remain.
		setLoadingVisible(isFirstLoad || nextPageUrl != null);

		if (isFirstLoad) {
			loadPage(startUrl);
		}

		return view;
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface OnGoToLessonsListener extends InteractionHost.InteractionCallback {
		/**
		 * Called when the empty view's button is tapped, only while a host is attached.
		 */
		void onGoToLessons();
	}
}
