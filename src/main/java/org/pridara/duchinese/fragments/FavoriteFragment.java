/*
 * Shows the saved entries from FavoritesStore in a RecyclerView and keeps the list current.
 * onCreateView queries a cursor and hands it, with the progress store and the host's listener, to
 * FavoriteAdapter. It then registers an observer on the saved-entries URI; on each change the
 * observer re-queries, swaps the new cursor into the adapter and closes the old one. The listener
 * is set in onAttach, which runs before onCreateView, so the adapter receives it. onDestroyView
 * unregisters the observer, closes the cursor and drops the adapter.
 */
package org.pridara.duchinese.fragments;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.pridara.duchinese.R;
import org.pridara.duchinese.data.Save;
import org.pridara.duchinese.utils.ActivityUtils;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;
import org.pridara.duchinese.storage.DocumentProgressStore;
import org.pridara.duchinese.storage.FavoritesStore;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link FavoriteListener}
 * interface.
 */
public class FavoriteFragment extends Fragment {

  /**
   * Cursor currently bound to the adapter; the observer replaces it and onDestroyView closes it.
   */
  private Cursor cursor;
  private RecyclerView recyclerView;
  private FavoriteAdapter adapter;
  private FavoriteListener listener;
  private FavoriteObserver observer;

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public FavoriteFragment() {
  }

  private class FavoriteObserver extends ContentObserver {
    public FavoriteObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
      // adapter is null once onDestroyView has run, so a change notification arriving after
      // teardown does nothing.
      if (adapter != null) {
        Cursor oldCursor = cursor;
        cursor = queryFavorites();
        adapter.swapCursor(cursor);
        // The old cursor is closed only after the swap, so the adapter is never left holding a
        // closed cursor.
        if (oldCursor != null && !oldCursor.isClosed()) {
          oldCursor.close();
        }
      }
    }
  }

  private Cursor queryFavorites() {
    return FavoritesStore.getInstance(getActivity()).query();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Unregistering comes before closing the cursor, so no later notification re-queries into a
    // torn-down view.
    getActivity().getContentResolver().unregisterContentObserver(observer);
    if (cursor != null && !cursor.isClosed()) {
      cursor.close();
    }
    // Nulling the adapter here is what makes a late onChange skip its re-query.
    if (recyclerView != null) {
      recyclerView.setAdapter(null);
      recyclerView = null;
      adapter = null;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityUtils.initialize(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_favorite_list, container, false);

    // Set the adapter
    if (view instanceof RecyclerView) {
      Context context = view.getContext();
      recyclerView = (RecyclerView) view;
      recyclerView.setLayoutManager(new LinearLayoutManager(context));
      cursor = queryFavorites();
      DocumentProgressStore studyStats = DocumentProgressStore.getInstance(context);
      adapter = new FavoriteAdapter(cursor, studyStats, listener);
      recyclerView.setAdapter(adapter);
      observer = new FavoriteObserver(new Handler());
      // Passing true also matches URIs below CONTENT_URI, so changes to individual saved entries
      // reach onChange.
      getActivity().getContentResolver().registerContentObserver(Save.Entries.CONTENT_URI, true, observer);
    }
    return view;
  }


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Fails fast when the host lacks FavoriteListener, because the listener is passed straight
    // into the adapter.
    if (context instanceof FavoriteListener) {
      listener = (FavoriteListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
    }
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity and potentially other fragments contained in that
   * activity.
   * <p/>
   */
  public interface FavoriteListener {
    void onCourseSelected(JsonCourse course, ActivityUtils.LessonListMode mode);
    void onLessonSelected(JsonLesson lesso, ActivityUtils.LessonListMode mode);
    void onBrowseRequested();
  }
}
