/*
 * Lists downloaded lessons from a cursor queried through LessonStore and shows them with
 * DownloadedLessonAdapter under the DOWNLOADS origin. While the view exists, a ContentObserver on
 * the download contract URI and its descendants queries again and swaps a new cursor into the
 * adapter on each change. s1 unregisters the observer, closes the current cursor and detaches the
 * adapter, and i1 requires the host to implement DownloadedLessonAdapter.Listener.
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

import data.DownloadContract;
import storage.DownloadRegistry;
import storage.LessonStore;
import utils.Tracking;

/**
 * A fragment to list locally downloaded lessons.
 */
public class MarkedDownloadedFragment extends Fragment {
    /**
     * Replaced on each content change; s1 closes whichever cursor is held at that time.
     */
    private Cursor cursor;
    private RecyclerView recyclerView;
    private DownloadedLessonAdapter adapter;
    private DownloadedLessonAdapter.Listener listener;
    private ContentChangeObserver contentObserver;

    private Cursor queryDownloadedCursor() {
        return LessonStore.getInstance(a0()).queryDownloaded();
    }

    @Override
    public void i1(Context context) {
        super.i1(context);

        // Throws RuntimeException for a host that is not a DownloadedLessonAdapter.Listener, so
        // the adapter always receives a listener.
        if (context instanceof DownloadedLessonAdapter.Listener) {
            listener = (DownloadedLessonAdapter.Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void l1(Bundle savedInstanceState) {
        super.l1(savedInstanceState);
        Tracking.logScreen(a0());
    }

    @Override
    public View p1(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_marked_downloaded_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            final Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            cursor = queryDownloadedCursor();
            DownloadRegistry downloads = DownloadRegistry.getInstance(context);
            adapter = new DownloadedLessonAdapter(cursor, downloads, listener);
            adapter.setOrigin(Tracking.Origin.DOWNLOADS);
            adapter.setEmptyTitle(getString(R.string.marked_downloaded_empty_title));
            adapter.setEmptyBody(getString(R.string.marked_downloaded_empty_body));
            adapter.setTitle(getString(R.string.section_downloaded_lessons));
            recyclerView.setAdapter(adapter);
            contentObserver = new ContentChangeObserver(new Handler());
            // notifyForDescendants is true, so a change to any URI under CONTENT_URI also reaches
            // onChange.
            a0().getContentResolver().registerContentObserver(DownloadContract.Entry.CONTENT_URI, true, contentObserver);
        }
        return view;
    }

    /**
     * Its callbacks are posted through the Handler created in p1, on that thread's looper; it
     * queries again only once the adapter exists.
     */
    private class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (adapter != null) {
                cursor = queryDownloadedCursor();
                adapter.swapCursor(cursor);
            }
        }
    }

    @Override
    public void s1() {
        super.s1();

        if (contentObserver != null) {
            a0().getContentResolver().unregisterContentObserver(contentObserver);
        }

        Cursor cursor = this.cursor;
        // Closes the cursor only while it is still open.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override
    public void t1() {
        super.t1();
        // The observer registered while building the view is removed here if still registered,
        // before the listener is cleared.
        a0().getContentResolver().unregisterContentObserver(contentObserver);
        listener = null;
    }
}
