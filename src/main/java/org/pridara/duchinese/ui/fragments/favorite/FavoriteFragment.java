/*
 * Shows the favorites cursor from FavoriteStore in a RecyclerView through FavoriteAdapter. The
 * host must implement the adapter's listener, which onAttach stores and onCreateView passes to the
 * adapter. A ContentObserver on the favorites content URI, descendants included, queries again and
 * swaps the cursor on each change. onDestroyView releases the cursor and RecyclerView, but the
 * observer stays registered across view recreation until onCreateView replaces it or onDetach
 * removes it.
 */
package org.pridara.duchinese.ui.fragments.favorite;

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

import org.pridara.duchinese.models.FavoritesContract;


public class FavoriteFragment extends Fragment {

    private Cursor cursor;
    private FavoriteContentObserver contentObserver;
    private FavoriteAdapter.FavoriteFragmentListener listener;
    private FavoriteAdapter adapter;

    private RecyclerView recyclerView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes the current cursor only if it is still open.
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

        // Removes the observer that onCreateView registered last.
        requireContext().getContentResolver().unregisterContentObserver(this.contentObserver);

        this.listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host without the listener makes attach fail with RuntimeException.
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

        // Logged once per fragment instance, not once per view.
        Analytics.logFavoritesViewed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_favorite_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            final Context context = view.getContext();
            this.recyclerView = (RecyclerView) view;

            final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);

            this.cursor = this.queryCursor();
            final ImageLoader imageLoader = ApiClient.getInstance(context).getImageLoader();
            this.adapter = new FavoriteAdapter(cursor, imageLoader, this.listener);
            this.adapter.setSource(Source.FAVORITES);
            this.adapter.setSectionTitle(getString(R.string.section_saved_lessons));
            recyclerView.setAdapter(this.adapter);

            // The previous view's observer is still registered at this point, so it is removed
            // before its replacement is registered.
            if (this.contentObserver != null) {
                requireContext().getContentResolver().unregisterContentObserver(this.contentObserver);
            }
            // new Handler() ties onChange to the looper of the thread that creates the view.
            this.contentObserver = new FavoriteContentObserver(new Handler());
            final ContentResolver contentResolver = requireContext().getContentResolver();
            final Uri markedContentUri = FavoritesContract.Favorites.CONTENT_URI;
            // Because notifyForDescendants is true, changes under any child URI of CONTENT_URI
            // also call onChange.
            contentResolver.registerContentObserver(markedContentUri, true, contentObserver);
        }

        return view;
    }

    private Cursor queryCursor() {
        final Context context = requireContext();
        final FavoriteStore queryManager = FavoriteStore.getInstance(context);
        return queryManager.favoritesCursor();
    }

    // Reloads the list whenever the observed lesson data changes.
    private class FavoriteContentObserver extends ContentObserver {
        public FavoriteContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (FavoriteFragment.this.adapter != null) {
                // Runs a new query on every change and hands the new cursor to the adapter.
                FavoriteFragment.this.cursor = FavoriteFragment.this.queryCursor();
                FavoriteFragment.this.adapter.setCursor(FavoriteFragment.this.cursor);
            }
        }
    }
}
