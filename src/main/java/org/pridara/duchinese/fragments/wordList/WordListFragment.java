/*
 * Lists saved words from a WordDatabase cursor in a RecyclerView, filtered by a list type read
 * from the launching intent, a sort order and a search query. A change to any of those three, a
 * delete, or a content change reported by the registered observer goes through reloadCursor, which
 * re-queries and hands the new cursor to the WordAdapter. A long press toggles an edit mode in
 * which a toolbar selects all, selects none, or deletes the selected ids after confirmation. Q1
 * saves the sort order, edit flag and selected ids, and onCreateView restores them; word taps
 * reported by the adapter go to the host's WordSelectionListener.
 */
package org.pridara.duchinese.fragments.wordList;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.m_2;

import org.pridara.duchinese.R;

import pf.AppPrefs;
import pf.Word;

import xf.WordDatabase;

import zf.Analytics;

public class WordListFragment extends Fragment implements WordAdapter.Listener {

    /**
     * Host callback; onAttach throws unless the context implements it.
     */
    public interface WordSelectionListener {
        void onWordSelected(Word word);
    }

    private WordSelectionListener listener;

    /**
     * Replaced in onCreateView by the intent extra when one is present.
     */
    private ListType listType = ListType.ALL_SAVED;
    private WordAdapter adapter;
    private RecyclerView recyclerView;
    private SortOrder sortOrder;
    /**
     * Search text; null until the first text change, and passed unchanged to the database query.
     */
    private String query;
    private Cursor cursor;
    private WordDatabase database;

    /**
     * Registered in onAttach and unregistered in C1; every notification re-runs the query.
     */
    private final ContentChangeObserver observer = new ContentChangeObserver(new Handler());

    /**
     * Visible only while at least one id is selected, through onSelectionChanged.
     */
    View deleteButton;
    private Toolbar toolbar;

    /**
     * Which saved words to show; each constant maps to a WordDatabase selection string.
     */
    public enum ListType {
        ALL_SAVED("All"),
        WEAK("Weak"),
        STRONG("Strong"),
        NOT_STUDIED("NotStudied");

        public final String label;

        ListType(String label) {
            this.label = label;
        }

        String getSelection() {
            String result;
            switch (this) {
                case ALL_SAVED:
                    result = WordDatabase.allSavedSelection();
                    break;
                case WEAK:
                    result = WordDatabase.weakSelection();
                    break;
                case STRONG:
                    result = WordDatabase.strongSelection();
                    break;
                case NOT_STUDIED:
                    result = WordDatabase.notStudiedSelection();
                    break;
                default:
                    result = "";
            }

            return result;
        }
    }

    /**
     * The ordinal is both the sort dialog's checked index and the value saved in the state bundle,
     * so reordering the constants changes what a restored state means.
     */
    public enum SortOrder {
        SAVED_AT,
        SOURCE,
        DUE_ASC,
        DUE_DESC,
        PINYIN_ASC,
        PINYIN_DESC;

        /**
         * Labels are in ordinal order, so index i names SortOrder.values()[i], which the sort
         * dialog's index lookup relies on.
         */
        public static String[] getLabels() {
            SortOrder[] values = SortOrder.values();
            String[] labels = new String[values.length];

            for (int i = 0; i < values.length; ++i) {
                labels[i] = values[i].getLabel();
            }

            return labels;
        }

        /**
         * ORDER BY fragment for the query; SAVED_AT sorts the newest saves first.
         */
        String getOrderByClause() {
            String result;

            switch (this) {
                case DUE_ASC:
                    result = "due_at ASC";
                    break;
                case DUE_DESC:
                    result = "due_at DESC";
                    break;
                case PINYIN_ASC:
                    result = "pinyin_sort ASC";
                    break;
                case PINYIN_DESC:
                    result = "pinyin_sort DESC";
                    break;
                case SAVED_AT:
                    result = "saved_at DESC";
                    break;
                case SOURCE:
                    result = "document_title ASC";
                    break;
                default:
                    result = "";
            }

            return result;
        }

        String getLabel() {
            String result;

            switch (this) {
                case DUE_ASC:
                    result = "Due date - newest to oldest";
                    break;
                case DUE_DESC:
                    result = "Due date - oldest to newest";
                    break;
                case PINYIN_ASC:
                    result = "Pinyin A-Z";
                    break;
                case PINYIN_DESC:
                    result = "Pinyin Z-A";
                    break;
                case SAVED_AT:
                    result = "Date saved";
                    break;
                case SOURCE:
                    result = "Source (lesson, story)";
                    break;
                default:
                    result = "Date saved";
            }

            return result;
        }
    }

    /**
     * Acts only when something is selected; it re-queries so removed rows disappear, then leaves
     * edit mode.
     */
    private void deleteSelected() {
        int[] selectedIds = adapter.getSelectedIds();

        if (selectedIds.length > 0) {
            database.deleteWords(selectedIds);
            reloadCursor();
            setEditing(false);
        }
    }

    /**
     * Combines the list-type selection, the search query and the ORDER BY clause in one database
     * query.
     */
    private Cursor queryCursor(ListType listType, SortOrder order, String query) {
        String mainSelection = listType.getSelection();
        String orderBy = order.getOrderByClause();
        return database.query(mainSelection, query, orderBy);
    }

    private void selectAll() {
        adapter.selectAll();
    }

    /**
     * Focus returns to the list first; the yes handler returns early when adapter is null.
     */
    private void showDeleteConfirmation() {
        recyclerView.requestFocus();
        new AlertDialog.Builder(k0())
                .s(R.string.words_list_confirm_delete_title)
                .g(R.string.words_list_confirm_delete_message)
                .j(android.R.string.no, null)
                .o(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (adapter == null) {
                            return;
                        }
                        deleteSelected();
                    }})
                .v();
    }

    private void deselectAll() {
        adapter.deselectAll();
    }

    /**
     * Changes arrive through the Handler given at construction, and every change triggers a
     * re-query whatever the uri.
     */
    private class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            reloadCursor();
        }
    }

    /**
     * Replaces the cursor field and gives the adapter the new cursor together with the current
     * sort order.
     */
    private void reloadCursor() {
        cursor = queryCursor(listType, sortOrder, query);
        adapter.updateCursor(cursor, sortOrder);
    }

    private void setQuery(String query) {
        this.query = query;
        reloadCursor();
    }

    /**
     * Single-choice dialog with the current order checked; an index inside the range of constants,
     * e.g. 4 for PINYIN_ASC, re-queries and is logged, and the dialog closes either way.
     */
    private void showSortDialog() {
        String[] labels = SortOrder.getLabels();

        new AlertDialog.Builder(k0(), R.style.RoundedCornersDialog)
                .r(labels, sortOrder.ordinal(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (adapter == null) { return; }
                        if ((which >= 0) && (which < SortOrder.values().length)) {
                            sortOrder = SortOrder.values()[which];
                            reloadCursor();
                            Analytics.logSortOrder(sortOrder);
                        }

                        recyclerView.requestFocus();
                        dialog.dismiss();
                    }
                })
                .v();
    }

    /**
     * Closes the current cursor unless it is missing or already closed.
     */
    @Override
    public void B1() {
        super.B1();
        if (cursor != null && !cursor.isClosed()) { cursor.close(); }
    }

    /**
     * Unregisters the observer only when k0() is not null.
     */
    @Override
    public void C1() {
        super.C1();

        listener = null;

        if (k0() != null) {
            ContentResolver resolver = k0().getContentResolver();
            resolver.unregisterContentObserver(observer);
        }
    }

    /**
     * Called by the adapter when the selection changes; INVISIBLE keeps the button's space in the
     * layout.
     */
    @Override
    public void onSelectionChanged() {
        if (adapter.getSelectedIds().length > 0) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onWordClicked(Word word) {
        if (listener != null) {
            listener.onWordSelected(word);
        }
    }

    @Override
    public void P1() {
        super.P1();
        if (recyclerView != null) {
            recyclerView.requestFocus();
        }
    }

    @Override
    public void Q1(Bundle outState) {
        super.Q1(outState);
        outState.putInt("SortOrder", sortOrder.ordinal());
        outState.putBoolean("IsEditing", adapter != null && adapter.isEditing());
        outState.putIntArray("SelectedIds", adapter.getSelectedIds());
    }

    /**
     * Any long press toggles edit mode, whichever word it lands on.
     */
    @Override
    public void onWordLongClicked(Word word) {
        setEditing(!isEditing());
    }

    public boolean isEditing() {
        return adapter.isEditing();
    }

    /**
     * Returns true when it handled the request by leaving edit mode, and false when edit mode was
     * already off.
     */
    public boolean exitEditMode() {
        if (adapter.isEditing()) {
            setEditing(false);
            return true;
        }

        return false;
    }

    /**
     * Dereferences adapter and toolbar, so it can run only after onCreateView has set both; the
     * toolbar switches visibility at once and then plays slide_up or slide_down.
     */
    public void setEditing(boolean isEditing) {
        adapter.setEditing(isEditing);
        toolbar.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        int animationResource = isEditing ? R.anim.slide_up : R.anim.slide_down;
        Animation anim = AnimationUtils.loadAnimation(r0(), animationResource);
        toolbar.startAnimation(anim);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof WordSelectionListener) {
            listener = (WordSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // The observer is registered only when k0() is not null at this point; otherwise no change
        // notifications arrive.
        if (k0() != null) {
            ContentResolver resolver = k0().getContentResolver();
            resolver.registerContentObserver(Word.Contract.CONTENT_URI, true, observer);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without k0() or without the list-type extra, the list type stays or falls back to
        // ALL_SAVED.
        if (k0() != null) {
            Intent intent = k0().getIntent();
            listType = (ListType)intent.getSerializableExtra("org.pridara.duchinese.EXTRA_LIST_TYPE");

            if (listType == null) {
                listType = ListType.ALL_SAVED;
            }
        }

        View view = inflater.inflate(R.layout.fragment_word_list, container, false);

        database = WordDatabase.getInstance(r0());

        RecyclerView recyclerView = view.findViewById(R.id.list);

        if (recyclerView != null) {
            Context context = view.getContext();
            boolean isTraditional = AppPrefs.isTraditional(context);

            // A restored ordinal selects the saved order; a fresh start uses SAVED_AT.
            if (savedInstanceState != null) {
                sortOrder = SortOrder.values()[savedInstanceState.getInt("SortOrder")];
            } else {
                sortOrder = SortOrder.SAVED_AT;
            }

            // The first query runs with whatever query holds, null on a fresh fragment.
            cursor = queryCursor(listType, sortOrder, query);
            adapter = new WordAdapter(cursor, sortOrder, isTraditional, this);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            m_2 itemAnimator = (m_2)recyclerView.getItemAnimator();
            itemAnimator.Q(false);

            this.recyclerView = recyclerView;
        }

        SearchView searchView = view.findViewById(R.id.search_view);
        searchView.setQueryHint("Search");
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                setQuery(newText);
                return false;
            }
        });

        View sortButton = view.findViewById(R.id.sort_button);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortDialog();
            }
        });

        view.findViewById(R.id.toolbar_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll();
            }
        });

        view.findViewById(R.id.toolbar_none).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deselectAll();
            }
        });

        deleteButton = view.findViewById(R.id.toolbar_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmation();
            }
        });

        this.toolbar = view.findViewById(R.id.toolbar);

        // Edit mode is turned on before the ids are restored; both steps need adapter, which
        // exists only when the list view was found.
        if (savedInstanceState != null && savedInstanceState.getBoolean("IsEditing")) {
            setEditing(true);
            adapter.restoreSelection(savedInstanceState.getIntArray("SelectedIds"));
        }

        return view;
    }
}
