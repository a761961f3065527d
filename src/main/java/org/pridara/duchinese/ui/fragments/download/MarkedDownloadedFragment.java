/*
 * Shows the downloads cursor from FavoriteStore in a RecyclerView through FavoriteAdapter, with
 * its own empty-state and section texts. onAttach requires the host to implement the adapter's
 * listener, which onCreateView hands to the adapter. A ContentObserver on the favorites content
 * URI, descendants included, queries again and swaps the cursor on each change. onDestroyView and
 * onDetach release the observer, the cursor and the adapter.
 */
package org.pridara.duchinese.ui.fragments.download;

import android.content.ContentResolver;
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

import com.android.volley.toolbox.ImageLoader;

import app.cache.FavoriteStore;
import app.content2.Analytics;
import app.content2.Source;
import app.net.ApiClient;

import org.pridara.duchinese.R;
import org.pridara.duchinese.ui.fragments.favorite.FavoriteAdapter;

import org.pridara.duchinese.models.FavoritesContract;


public class MarkedDownloadedFragment extends Fragment {

    private Cursor cursor;
    private RecyclerView recyclerView;
    /**
     * A new observer is created each time a view is created. The reference survives onDestroyView,
     * and onDetach unregisters it again.
     */
    private MarkedDownloadedFragment.DownloadedContentObserver contentObserver;
    private FavoriteAdapter.FavoriteFragmentListener listener;
    private FavoriteAdapter adapter;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each view registers its own observer in onCreateView, so it is released with the view.
        if (this.contentObserver != null) {
            requireContext().getContentResolver().unregisterContentObserver(this.contentObserver);
        }

        // The isClosed check avoids closing a cursor that is already closed.
        if (this.cursor != null && !this.cursor.isClosed()) {
            this.cursor.close();
        }

        if (this.recyclerView != null) {
            // Detaches the adapter from the view before dropping the view reference.
            this.recyclerView.setAdapter(null);
            this.recyclerView = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        requireContext().getContentResolver().unregisterContentObserver(contentObserver);

        // Cleared so that callbacks from the adapter no longer reach the detached host.
        this.listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a host without the listener fails at once with RuntimeException, so
        // listener is set by the time onCreateView runs.
        if (context instanceof FavoriteAdapter.FavoriteFragmentListener) {
            this.listener = (FavoriteAdapter.FavoriteFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged in onCreate, so once per fragment instance and not on each view recreation.
        Analytics.logMarkedDownloadedViewed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_marked_downloaded_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            final Context context = view.getContext();
            recyclerView = (RecyclerView) view;

            final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);

            this.cursor = this.queryCursor();
            final ImageLoader imageLoader = ApiClient.getInstance(context).getImageLoader();
            this.adapter = new FavoriteAdapter(cursor, imageLoader, this.listener);
            this.adapter.setSource(Source.DOWNLOADS);
            this.adapter.setEmptyTitle(getString(R.string.marked_downloaded_empty_title));
            this.adapter.setEmptyBody(getString(R.string.marked_downloaded_empty_body));
            this.adapter.setSectionTitle(getString(R.string.section_downloaded_lessons));
            recyclerView.setAdapter(this.adapter);

            // new Handler() binds to the calling thread's looper, so onChange runs on the thread
            // that created the view.
            this.contentObserver = new MarkedDownloadedFragment.DownloadedContentObserver(new Handler());
            final ContentResolver contentResolver = requireContext().getContentResolver();
            final Uri markedContentUri = FavoritesContract.Favorites.CONTENT_URI;
            // Because notifyForDescendants is true, changes to any URI under CONTENT_URI also
            // trigger onChange.
            contentResolver.registerContentObserver(markedContentUri, true, contentObserver);
        }

        return view;
    }

    private Cursor queryCursor() {
        // requireContext throws IllegalStateException if called while the fragment is not
        // attached.
        final Context context = requireContext();
        final FavoriteStore queryManager = FavoriteStore.getInstance(context);
        return queryManager.downloadsCursor();
    }

    // Reloads the list whenever the observed lesson data changes.
    private class DownloadedContentObserver extends ContentObserver {
        public DownloadedContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (MarkedDownloadedFragment.this.adapter != null) {
                // Each change runs a fresh query and hands the new cursor to the adapter; the
                // field always points to the latest cursor.
                MarkedDownloadedFragment.this.cursor = MarkedDownloadedFragment.this.queryCursor();
                MarkedDownloadedFragment.this.adapter.setCursor(MarkedDownloadedFragment.this.cursor);
            }
        }
    }
}
