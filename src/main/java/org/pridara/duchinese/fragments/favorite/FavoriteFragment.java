/*
 * Lists the lessons the download manager reports as favorites and reloads the list when lesson
 * data changes. The host is taken as the item listener in onAttach and passed to the adapter in
 * onCreateView, so attach must come first. onCreateView queries the cursor, builds the adapter
 * tagged with the saved section and registers an observer on the lessons URI. The observer
 * requeries, swaps the cursor and closes the one it replaced. onDestroyView closes the current
 * cursor and detaches the adapter, and onDetach unregisters the observer.
 */
package org.pridara.duchinese.fragments.favorite;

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

import provider.LessonContract;

import data.DownloadManager;
import data.ProgressStore;

import analytics.Analytics;

public class FavoriteFragment extends Fragment {

    /**
     * Cursor currently shown; each reload replaces and closes the previous one.
     */
    private Cursor cursor;
    private FavoriteAdapter.OnListFragmentInteractionListener listener;
    private FavoriteAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Survives view rebuilds; replaced in onCreateView after the old one is unregistered.
     */
    private FavoriteChangeObserver observer;

    private Cursor loadCursor() {
        return DownloadManager.getInstance(requireContext()).queryFavorites();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when the layout root was not a RecyclerView.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        if (recyclerView != null) {
            // The adapter field is kept, so observer calls after this still reach it.
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A rebuilt view replaces the observer; the latest one is unregistered only on detach.
        requireContext().getContentResolver().unregisterContentObserver(observer);
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener throws a RuntimeException naming that host.
        if (context instanceof FavoriteAdapter.OnListFragmentInteractionListener) {
            listener = (FavoriteAdapter.OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counted once per fragment creation rather than on each view rebuild.
        Analytics.trackFavoritesScreen(requireContext());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite_list, container, false);

        // Other roots get no cursor, adapter or observer.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            cursor = loadCursor();
            ProgressStore progressStore = ProgressStore.getInstance(context);
            // Relies on listener having been set by onAttach.
            adapter = new FavoriteAdapter(cursor, progressStore, listener);
            adapter.setSection(Analytics.BrowseSection.SAVED);
            adapter.setSectionTitle(getString(R.string.section_saved_lessons));
            recyclerView.setAdapter(adapter);

            // Keeps a single observer registered when the view is rebuilt.
            if (observer != null) {
                requireContext().getContentResolver().unregisterContentObserver(observer);
            }
            // Created on the main thread, so onChange is delivered there.
            observer = new FavoriteChangeObserver(new Handler());
            // true makes changes to descendant URIs of the lessons URI trigger a reload too.
            requireContext().getContentResolver().registerContentObserver(
                    LessonContract.Lessons.CONTENT_URI, true, observer);
        }
        return view;
    }

    // Reloads the list whenever the observed lesson data changes.
    private class FavoriteChangeObserver extends ContentObserver {
        public FavoriteChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (adapter != null) {
                // The old cursor is closed only after the adapter holds the new one, so the
                // adapter never points at a closed cursor.
                Cursor oldCursor = cursor;
                cursor = loadCursor();
                adapter.swapCursor(cursor);
                if (oldCursor != null && !oldCursor.isClosed()) {
                    oldCursor.close();
                }
            }
        }
    }
}
