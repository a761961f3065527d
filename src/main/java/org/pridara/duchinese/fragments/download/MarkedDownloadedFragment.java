/*
 * Shows the lessons that the download manager reports as marked downloaded and reloads that list
 * when lesson data changes. onAttach takes the host as the item listener, and onCreateView passes
 * it to the adapter, so the host must attach first. onCreateView also queries the cursor, builds
 * the adapter and registers a content observer on the lessons URI. The observer's onChange queries
 * again and swaps the new cursor into the adapter. onDestroyView closes the current cursor and
 * detaches the adapter, while the observer stays registered across view rebuilds until onDetach.
 */
package org.pridara.duchinese.fragments.download;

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

import org.pridara.duchinese.fragments.favorite.FavoriteAdapter;

import provider.LessonContract;

import data.DownloadManager;
import data.ProgressStore;

import analytics.Analytics;

public class MarkedDownloadedFragment extends Fragment {

    /**
     * Cursor last handed to the adapter; onDestroyView closes whichever one is held here.
     */
    private Cursor cursor;
    private FavoriteAdapter.OnListFragmentInteractionListener listener;
    private FavoriteAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Kept across view rebuilds; onCreateView unregisters an earlier one before replacing it.
     */
    private DownloadedChangeObserver observer;

    /**
     * Needs an attached fragment, because requireContext throws otherwise.
     */
    private Cursor loadCursor() {
        return DownloadManager.getInstance(requireContext()).queryMarkedDownloaded();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cursor is null if the layout root was never a RecyclerView.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        if (recyclerView != null) {
            // The adapter object is kept, so a later observer call can still reach it after the
            // view is gone.
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A rebuilt view replaces the observer; the latest one is dropped only when the fragment
        // leaves its host.
        requireContext().getContentResolver().unregisterContentObserver(observer);
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException naming the host if it does not implement the
        // listener.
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
        // Runs once per fragment instance, not on each view rebuild, so it is counted once per
        // creation.
        Analytics.trackMarkedDownloadedScreen(requireContext());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_marked_downloaded_list, container, false);

        // Any other root is returned as is, with no cursor, adapter or observer set up.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            cursor = loadCursor();
            ProgressStore progressStore = ProgressStore.getInstance(context);
            // listener was set in onAttach, which runs before onCreateView.
            adapter = new FavoriteAdapter(cursor, progressStore, listener);
            adapter.setSection(Analytics.BrowseSection.DOWNLOADED);
            adapter.setEmptyTitle(getString(R.string.marked_downloaded_empty_title));
            adapter.setEmptyBody(getString(R.string.marked_downloaded_empty_body));
            adapter.setSectionTitle(getString(R.string.section_downloaded_lessons));
            recyclerView.setAdapter(adapter);

            // Ensures only one observer reloads this list after the view has been rebuilt.
            if (observer != null) {
                requireContext().getContentResolver().unregisterContentObserver(observer);
            }
            // A Handler made here uses the main looper, so onChange runs on the main thread where
            // the adapter may be changed.
            observer = new DownloadedChangeObserver(new Handler());
            // true also delivers changes to any URI below the lessons URI.
            requireContext().getContentResolver().registerContentObserver(
                    LessonContract.Lessons.CONTENT_URI, true, observer);
        }
        return view;
    }

    // Reloads the list whenever the observed lesson data changes.
    private class DownloadedChangeObserver extends ContentObserver {
        public DownloadedChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // adapter stays null until a RecyclerView root has been built, so no reload happens
            // before then.
            if (adapter != null) {
                cursor = loadCursor();
                // The new cursor is kept in the field so onDestroyView closes it.
                adapter.swapCursor(cursor);
            }
        }
    }
}
