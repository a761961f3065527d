/*
 * Turns a FavoriteStore cursor into list rows. Position 0 is always the section header, and cursor
 * rows follow shifted down by one. With no rows, a single empty-state row replaces them, but only
 * if emptyTitle is set. The adapter owns its cursor: setCursor closes the one it replaces, and
 * rows are read from the cursor at bind time, so it must stay open while shown. Cover images load
 * through the given ImageLoader, and a holder's pending request is cancelled when the holder is
 * bound again.
 */
package org.pridara.duchinese.ui.fragments.favorite;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;

import app.cache.FavoriteStore;
import app.content2.Source;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.CRCollection;
import org.pridara.duchinese.models.json.JsonFavorite;
import org.pridara.duchinese.models.json.ListDocument;
import org.pridara.duchinese.util.Range;

/**
 * The saved (or downloaded) lessons and collections of a FavoriteStore cursor under a section title;
 * an empty cursor shows the empty title and body instead. A lesson row opens the lesson through the
 * host activity.
 */
public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {

    /** The host: every BaseActivity opens a document in the reader. */
    public interface FavoriteFragmentListener {
        boolean openDocument(ListDocument document, Source source, Range range, boolean animate);
    }

    /**
     * TYPE_HEADER and TYPE_EMPTY both inflate favorite_header. Only TYPE_ITEM uses favorite_item.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_EMPTY = 2;

    /**
     * Null or closed both count as zero rows.
     */
    private Cursor cursor;
    private final ImageLoader imageLoader;
    private final FavoriteFragmentListener listener;
    private Source source = Source.UNKNOWN;
    private String sectionTitle;
    /**
     * While this is null, an empty cursor shows the header alone.
     */
    private String emptyTitle;
    private String emptyBody;

    public FavoriteAdapter(Cursor cursor, ImageLoader imageLoader, FavoriteFragmentListener listener) {
        this.cursor = cursor;
        this.imageLoader = imageLoader;
        this.listener = listener;
    }

    public void setSource(Source source) { this.source = source; }

    public void setSectionTitle(String sectionTitle) { this.sectionTitle = sectionTitle; }

    public void setEmptyTitle(String emptyTitle) { this.emptyTitle = emptyTitle; }

    public void setEmptyBody(String emptyBody) { this.emptyBody = emptyBody; }

    /** Shows the new cursor's rows and closes the old cursor. */
    public void setCursor(Cursor cursor) {
        // The old cursor is closed only after the adapter points at the new one. Passing the same
        // cursor again does not close it, and a cursor that is already closed is not closed twice.
        Cursor old = this.cursor;
        this.cursor = cursor;
        notifyDataSetChanged();
        if (old != null && old != cursor && !old.isClosed()) {
            old.close();
        }
    }

    private int rowCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public int getItemCount() {
        int rows = rowCount();
        // Worked counts: 3 rows give 4 items. 0 rows with emptyTitle set give 2 (header plus empty
        // row). 0 rows without it give 1.
        return 1 + (rows == 0 && emptyTitle != null ? 1 : rows);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return TYPE_HEADER;
        // Any position past the header counts as the empty row when the cursor has no rows.
        return rowCount() == 0 ? TYPE_EMPTY : TYPE_ITEM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_ITEM ? R.layout.favorite_item : R.layout.favorite_header;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Clears the click of whatever row this holder showed before. Header, empty and course
        // rows get none.
        holder.itemView.setOnClickListener(null);
        if (position == 0) {
            holder.title.setText(sectionTitle);
            // The header shows only its title.
            holder.body.setVisibility(View.GONE);
            return;
        }
        if (rowCount() == 0) {
            holder.title.setText(emptyTitle);
            holder.body.setText(emptyBody);
            holder.body.setVisibility(View.VISIBLE);
            return;
        }
        // Position 1 reads cursor row 0.
        cursor.moveToPosition(position - 1);
        String imageUrl;
        // Only COURSE favorites are read as collections. Every other type, UNKNOWN included, is
        // read as a lesson.
        if (FavoriteStore.favoriteFromCursor(cursor).getDocumentType() == JsonFavorite.DocumentType.COURSE) {
            CRCollection collection = FavoriteStore.collectionFromCursor(cursor);
            holder.title.setText(collection.getTitle());
            imageUrl = collection.getLargeImageUrl();
        } else {
            final ListDocument lesson = FavoriteStore.lessonFromCursor(cursor);
            holder.title.setText(lesson.getTitle());
            imageUrl = lesson.getLargeImageUrl();
            // The lesson is read now and captured, because the shared cursor will have moved by
            // the time of the click. No range is passed, and the open is animated.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) listener.openDocument(lesson, source, null, true);
            });
        }
        // Clearing the image and cancelling the old request keeps a late image from an earlier row
        // off this one.
        holder.image.setImageDrawable(null);
        if (holder.imageRequest != null) {
            holder.imageRequest.cancelRequest();
            holder.imageRequest = null;
        }
        // With no URL or no loader, the image stays blank.
        if (imageUrl != null && imageLoader != null) {
            holder.imageRequest = imageLoader.get(imageUrl, ImageLoader.getImageListener(holder.image, 0, 0));
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView body;
        final ImageView image;
        ImageLoader.ImageContainer imageRequest;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_title);
            body = view.findViewById(R.id.tv_body);
            image = view.findViewById(R.id.cover_image);
        }
    }
}
