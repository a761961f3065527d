/*
 * Keeps its own list of catalog items, not a cursor. The header sits at position 0, items at 1 to
 * n, and the footer view at n+1 only while one is set. setItems clears the list and then adds
 * through addItems. Every change calls notifyDataSetChanged, so the whole list rebinds.
 */
package org.pridara.duchinese.ui.fragments.lesson;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import app.content2.Source;
import app.net.ApiClient;

import org.pridara.duchinese.R;
import org.pridara.duchinese.catalog.CatalogItem;
import org.pridara.duchinese.models.json.JsonCourse;
import org.pridara.duchinese.models.json.JsonLesson;

/**
 * A titled list of the lessons and courses of a paged list, with an optional footer (the loading
 * spinner) after the last row. A row hands its lesson or course to the listener with the source
 * set through setSource.
 */
public class LessonListAdapter extends RecyclerView.Adapter<LessonListAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    /**
     * Display order. getItems hands out this live list, so changes made through it show only after
     * a later notify.
     */
    private final List<CatalogItem> items = new ArrayList<>();
    private final ImageLoader imageLoader;
    private final LessonListFragment.LessonListInteractionListener listener;
    private Source source = Source.UNKNOWN;
    private String title;
    /**
     * One caller-supplied view, used as the footer row itself. Null means no footer row.
     */
    private View footerView;

    public LessonListAdapter(Context context, LessonListFragment.LessonListInteractionListener listener) {
        // The image loader is taken from ApiClient once, here, so it is never null in
        // onBindViewHolder.
        this.imageLoader = ApiClient.getInstance(context).getImageLoader();
        this.listener = listener;
    }

    public void setSource(Source source) { this.source = source; }

    public void setTitle(String title) {
        this.title = title;
        notifyDataSetChanged();
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
        notifyDataSetChanged();
    }

    public List<CatalogItem> getItems() { return items; }

    /** Replaces the rows; filtered tells whether the user's lesson filter shaped this page. */
    public void setItems(List<? extends CatalogItem> items, boolean filtered) {
        this.items.clear();
        // A null list leaves the adapter with no items, and it still notifies.
        addItems(items, filtered);
    }

    /** Appends a further page. */
    public void addItems(List<? extends CatalogItem> items, boolean filtered) {
        // A null page adds nothing but still triggers a refresh.
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Worked counts: 5 items with a footer give 7. No items and no footer give 1.
        return 1 + items.size() + (footerView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return TYPE_HEADER;
        // With 5 items, positions 1 to 5 are items and position 6 is the footer.
        return position <= items.size() ? TYPE_ITEM : TYPE_FOOTER;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            // The footer may have sat in an earlier list; a view has one parent at a time.
            if (footerView.getParent() != null) {
                ((ViewGroup) footerView.getParent()).removeView(footerView);
            }
            // The footer row wraps the caller's view as is, with nothing inflated.
            return new ViewHolder(footerView);
        }
        // The header reuses the favorite_header layout.
        int layout = viewType == TYPE_ITEM ? R.layout.favorite_item : R.layout.favorite_header;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_FOOTER) {
            // The footer has nothing to bind.
            return;
        }
        if (type == TYPE_HEADER) {
            holder.title.setText(title);
            return;
        }
        // Position 1 maps to index 0.
        final CatalogItem item = items.get(position - 1);
        String imageUrl;
        // Items must be JsonCourse or JsonLesson, since anything that is not a course is cast to
        // JsonLesson.
        if (item instanceof JsonCourse) {
            JsonCourse course = (JsonCourse) item;
            holder.title.setText(course.getTitle());
            imageUrl = course.getLargeImageUrl();
        } else {
            JsonLesson lesson = (JsonLesson) item;
            holder.title.setText(lesson.getTitle());
            // Lessons show their thumbnail, while courses show the large image.
            imageUrl = lesson.getThumbImageUrl();
        }
        // Set on every bind, replacing the click a recycled holder carried. The section is always
        // passed as null.
        holder.itemView.setOnClickListener(v -> {
            if (listener == null) return;
            if (item instanceof JsonCourse) {
                listener.onCourseSelected((JsonCourse) item, null, source);
            } else {
                listener.onLessonSelected((JsonLesson) item, null, source);
            }
        });
        // Clearing the image and cancelling the previous request keeps an earlier row's image from
        // arriving on this one.
        holder.image.setImageDrawable(null);
        if (holder.imageRequest != null) {
            holder.imageRequest.cancelRequest();
            holder.imageRequest = null;
        }
        // Items without a URL keep a blank image.
        if (imageUrl != null) {
            holder.imageRequest = imageLoader.get(imageUrl, ImageLoader.getImageListener(holder.image, 0, 0));
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView image;
        ImageLoader.ImageContainer imageRequest;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_title);
            image = view.findViewById(R.id.cover_image);
        }
    }
}
