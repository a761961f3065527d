package adapters;

import android.content.Context;

import java.util.List;

import org.pridara.duchinese.catalog.CatalogItem;
import org.pridara.duchinese.ui.fragments.lesson.LessonListAdapter;
import org.pridara.duchinese.ui.fragments.lesson.LessonListFragment;

/**
 * The studied lessons list: a LessonListAdapter that tells its host whether it holds any rows
 * after every change, so the host can swap the list for its empty state.
 */
public class StudiedLessonsAdapter extends LessonListAdapter {

    public interface EmptyStateListener {
        void onEmpty();
        void onNotEmpty();
    }

    private final EmptyStateListener emptyStateListener;

    public StudiedLessonsAdapter(Context context, LessonListFragment.LessonListInteractionListener listener,
                                 EmptyStateListener emptyStateListener) {
        super(context, listener);
        this.emptyStateListener = emptyStateListener;
    }

    @Override
    public void addItems(List<? extends CatalogItem> items, boolean filtered) {
        super.addItems(items, filtered);
        if (getItems().isEmpty()) {
            emptyStateListener.onEmpty();
        } else {
            emptyStateListener.onNotEmpty();
        }
    }
}
