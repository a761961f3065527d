/*
 * Shows saved words in a scrolling list backed by a database cursor, with live search, a choice of
 * sort order and an editing mode for selecting and deleting words. Every change of search text,
 * sort order or stored data goes through reloadCursor, which reruns queryCursor against the word
 * store and hands the new cursor to the adapter. The adapter reports clicks back through the
 * SelectionListener methods: a plain click is forwarded to the hosting context, which must
 * implement WordInteractionListener, and a long click toggles editing. Sort order, editing state
 * and selected ids are written to the saved-instance bundle and restored when the view is rebuilt.
 */
package org.pridara.duchinese.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import org.pridara.duchinese.R;
import org.pridara.duchinese.data.DeviceUtils;
import org.pridara.duchinese.data.Word;
import org.pridara.duchinese.util.ActivityUtils;
import org.pridara.duchinese.storage.WordStore;

public class WordListFragment extends Fragment implements WordListAdapter.SelectionListener {

    /**
     * Result set the adapter is showing; replaced on each reload and closed in Y() if it is still
     * open.
     */
    private Cursor cursor;
    private WordStore wordDatabase;
    /**
     * Chooses which store query runs; its ordinal is what gets saved, so the position of each enum
     * constant decides how a saved state is read back.
     */
    private WordListAdapter.SortOrder sortOrder;
    /**
     * Starts null, so the first query has no search text until the search view reports a change.
     */
    private String searchQuery;
    private WordListAdapter wordAdapter;
    private RecyclerView wordList;
    private Toolbar toolbar;

    /**
     * Set only when the attached context implements the interface and cleared in Z(), so it is
     * checked for null before use.
     */
    private WordInteractionListener listener;
    /**
     * Built with a Handler for the thread that creates the fragment, so onChange runs on that
     * thread's looper.
     */
    private DataChangeObserver observer = new DataChangeObserver(new Handler());

    public interface WordInteractionListener {
        void onWordSelected(Word word);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        ActivityUtils.onWordListOpened(i());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The ordinal is stored; onCreateView indexes SortOrder.values() with it to get the
        // constant back.
        outState.putInt("SortOrder", sortOrder.ordinal());
        outState.putBoolean("IsEditing", wordAdapter != null && wordAdapter.isEditing());
        // Saved next to IsEditing so the selection can be restored together with editing mode.
        outState.putIntArray("SelectedIds", wordAdapter.getSelectedIds());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_word_list, container, false);
        wordDatabase = WordStore.getInstance(p());
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        if (recyclerView != null) {
            Context context = view.getContext();
            final boolean isPlaybackEnabled = DeviceUtils.isPlaybackEnabled(context);
            // With no saved state the list starts in saved-at order; otherwise the saved ordinal
            // picks the constant at that position in values().
            sortOrder = savedInstanceState != null ?
                    WordListAdapter.SortOrder.values()[savedInstanceState.getInt("SortOrder")] :
                    WordListAdapter.SortOrder.SAVED_AT;

            cursor = queryCursor(sortOrder, searchQuery);
            wordAdapter = new WordListAdapter(cursor, sortOrder, isPlaybackEnabled, this);
            recyclerView.setAdapter(wordAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            final c.d.a.d_2 decoration = new c.d.a.d_2(wordAdapter);
            recyclerView.a(decoration);
            c.d.a.e_2 itemTouchHelper = new c.d.a.e_2(recyclerView, decoration);

            itemTouchHelper.a(wordAdapter);
            recyclerView.a(itemTouchHelper);
            // Reruns a() on the decoration each time the adapter reports a full data change.
            wordAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    decoration.a();
                }
            });
            ((SimpleItemAnimator)recyclerView.getItemAnimator())
                    .setSupportsChangeAnimations(false);
            wordList = recyclerView;
            // Posting defers a() on the decoration until after the current message, once the list
            // has been given the chance to lay out its rows.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    decoration.a();
                }
            });
        }

        ((SearchView)view.findViewById(R.id.search_view)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves the search view's default submit handling in place; the
                // list already follows each change of text.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke reruns the query, so the list filters as the user types, and an
                // empty text is passed on as it is.
                setSearchQuery(newText);
                return false;
            }
        });
        view.findViewById(R.id.sort_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortDialog();
            }
        });

        view.findViewById(R.id.toolbar_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAll();
            }
        });
        view.findViewById(R.id.toolbar_none).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
            }
        });
        view.findViewById(R.id.toolbar_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });

        toolbar = view.findViewById(R.id.toolbar);
        // Runs after the toolbar is found because setEditing changes its visibility; editing is
        // switched on before the selected ids are put back.
        if (savedInstanceState != null && savedInstanceState.getBoolean("IsEditing")) {
            setEditing(true);
            wordAdapter.setSelectedIds(savedInstanceState.getIntArray("SelectedIds"));
        }

        return view;
    }

    @Override
    public void Y() {
        super.Y();
        // The cursor can be null when the layout has no list, and may already be closed, so it is
        // closed only when open.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The observer is registered for the word content URI and, because the flag is true, for
        // every URI beneath it.
        if (context instanceof WordInteractionListener) {
            listener = (WordInteractionListener) context;
            if (i() != null) {
                i().getContentResolver().registerContentObserver(Word.Contract.CONTENT_URI, true, observer);
            }
        } else {
            // A host that does not implement the listener fails as soon as the fragment is
            // attached.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void Z() {
        super.Z();
        listener = null;
        if (i() != null)  {
            // Pairs with the registration in onAttach so a detached fragment no longer reloads on
            // data changes.
            i().getContentResolver().unregisterContentObserver(observer);
        }
    }

    @Override
    public void b0() {
        super.b0();
        if (wordList != null) {
            wordList.requestFocus();
        }
    }

    public void setEditing(boolean isEditing) {
        wordAdapter.setEditing(isEditing);
        toolbar.setVisibility(isEditing ? View.VISIBLE : View.GONE);
    }

    public boolean isEditing() {
        return wordAdapter.isEditing();
    }

    /**
     * Returns true only when the press was used to leave editing mode, so the host can skip its
     * own back handling.
     */
    public boolean handleBackPress() {
        boolean handled = false;
        if (wordAdapter.isEditing()) {
            setEditing(false);
            handled = true;
        }
        return handled;
    }

    private void selectAll() {
        wordAdapter.selectAll();
    }

    private void clearSelection() {
        wordAdapter.clearSelection();
    }

    private void confirmDelete() {
        wordList.requestFocus();
        new AlertDialog.Builder(i())
                .setTitle(R.string.words_list_confirm_delete_title)
                .setMessage(R.string.words_list_confirm_delete_message)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelected();
                    }
                })
                .show();
    }

    private void deleteSelected() {
        int[] ids = wordAdapter.getSelectedIds();
        // With nothing selected, nothing is deleted and editing mode stays on.
        if (ids.length > 0) {
            wordDatabase.deleteWords(ids);
            // Reloading before leaving editing mode makes the list show only the rows that remain.
            reloadCursor();
            setEditing(false);
        }
    }

    private void setSearchQuery(String query) {
        searchQuery = query;
        reloadCursor();
    }

    /**
     * Gives null for any sort order other than the two cases handled here.
     */
    private Cursor queryCursor(WordListAdapter.SortOrder sortOrder, String query) {
        Cursor cursor = null;
        switch (sortOrder) {
            case SAVED_AT:
                cursor = wordDatabase.queryBySavedAt(query);
                break;
            case PINYIN:
                cursor = wordDatabase.queryByPinyin(query);
                break;
            default:
                break;
        }
        return cursor;
    }

    private void reloadCursor() {
        cursor = queryCursor(sortOrder, searchQuery);
        wordAdapter.setCursor(cursor, sortOrder);
    }

    private void showSortDialog() {
        String[] options = getResources().getStringArray(R.array.words_sort_options);

        new AlertDialog.Builder(
                new b.a.o.d_2(p(), android.R.style.Theme_Dialog))
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(wordAdapter == null) {
                            return;
                        }
                        // Keeps the tapped index within the enum, so the options array has to list
                        // its labels in enum order; tapping the second option, which is 1, picks
                        // values()[1], and an index past the end changes nothing.
                        if (which >= 0 && which < WordListAdapter.SortOrder.values().length) {
                            sortOrder = WordListAdapter.SortOrder.values()[which];
                            reloadCursor();
                            // Stores the chosen order through ActivityUtils once the list has been
                            // reloaded with it.
                            ActivityUtils.saveSortOrder(i(), sortOrder);
                        }
                        // Focus goes back to the list whether or not the sort order changed.
                        wordList.requestFocus();
                    }
                })
                .show();
    }

    @Override
    public void onWordClicked(Word word) {
        if (listener != null) {
            listener.onWordSelected(word);
        }
    }

    @Override
    public void onWordLongClicked(Word word) {
        // A long click on any word toggles editing mode, whichever word it was.
        setEditing(!isEditing());
    }

    private class DataChangeObserver extends ContentObserver {

        public DataChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Any change under the word URI reloads with the current sort order and search text.
            reloadCursor();
        }
    }
}
