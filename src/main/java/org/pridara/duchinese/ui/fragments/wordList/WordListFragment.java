/*
 * Lists saved words in a RecyclerView from a database cursor, filtered by a list type read from
 * the host activity's intent, ordered by a chosen sort, and narrowed by search text. Search edits,
 * sort picks, deletions and content-change notifications on the word URI all go through
 * reloadCursor, which requeries with the current fields and hands the new cursor to the adapter. A
 * long click toggles an edit mode that shows a toolbar and lets selected ids be soft-deleted after
 * confirmation. Sort order, edit mode and selection are kept across recreation in the
 * saved-instance Bundle, and the host context must implement WordSelectionListener to receive
 * plain clicks.
 */
package org.pridara.duchinese.ui.fragments.wordList;

import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.Locale;

import app.cache.WordRepository;
import app.content2.Analytics;
import app.resources.BooleanFlags;
import org.pridara.duchinese.R;
import org.pridara.duchinese.models.CoreWord;

public class WordListFragment extends Fragment implements WordListRecyclerViewAdapter.OnWordActionListener {

	private final static String SORT_ORDER_KEY = "SortOrder";
	private final static String IS_EDITING_KEY = "IsEditing";
	private final static String SELECTED_IDS_KEY = "SelectedIds";

	private WordListRecyclerViewAdapter adapter;
	private WordSelectionListener selectionListener;
	private WordRepository database;
	private RecyclerView recyclerView;
	private Cursor cursor;
	private final ListChangeObserver changeObserver = new ListChangeObserver(new Handler());
	private Toolbar toolbar;
	View deleteButton;

	private SortOrder sortOrder;
	private String searchQuery;
	private ListFilter listFilter = ListFilter.ALL_SAVED;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getActivity() != null) {
			// A missing extra reads as null and falls back to ALL_SAVED below.
			listFilter = (ListFilter) getActivity().getIntent().getSerializableExtra("org.pridara.duchinese.EXTRA_LIST_TYPE");
			if (listFilter == null) {
				listFilter = ListFilter.ALL_SAVED;
			}
		}

		View rootView = inflater.inflate(R.layout.fragment_wordlist, container, false);

		database = WordRepository.getInstance(getContext());
		// Set the adapter
		RecyclerView recyclerView = rootView.findViewById(R.id.word_list);
		if (recyclerView != null) {
			Context context = rootView.getContext();
			if (savedInstanceState != null) {
				// The sort is stored as an ordinal, so reordering the enum constants changes what
				// a saved Bundle restores.
				sortOrder = SortOrder.values()[savedInstanceState.getInt(SORT_ORDER_KEY)];
			} else {
				sortOrder = SortOrder.SAVED_AT;
			}
			// Closes any cursor still open from an earlier view before replacing the field, so it
			// is not leaked.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			// searchQuery is not written to the Bundle, so a new instance starts with a null
			// query.
			cursor = queryCursor(listFilter, sortOrder, searchQuery);
			adapter = new WordListRecyclerViewAdapter(cursor, sortOrder, this);
			recyclerView.setAdapter(adapter);
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
			((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
			this.recyclerView = recyclerView;
		}
		SearchView searchView = rootView.findViewById(R.id.word_list_search_view);
		searchView.setQueryHint("Search");
		searchView.setIconified(false);
		applyEnglishInputToSearch(searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Every keystroke requeries the database.
				onSearchTextChanged(newText);
				return false;
			}
		});


		rootView.findViewById(R.id.word_list_sort_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { onSortClicked(); }
		});
		rootView.findViewById(R.id.word_list_select_all_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { selectAll(); }
		});
		rootView.findViewById(R.id.word_list_deselect_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { deselectAll(); }
		});

		deleteButton = rootView.findViewById(R.id.empty_view);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { showDeleteConfirmation(); }
		});

		toolbar = rootView.findViewById(R.id.word_list_toolbar);
		// This runs after toolbar is assigned because setEditMode uses it; it also relies on
		// adapter, which exists only if the word_list view was found.
		if (savedInstanceState != null && savedInstanceState.getBoolean(IS_EDITING_KEY)) {
			setEditMode(true);
			adapter.setSelectedIds(savedInstanceState.getIntArray(SELECTED_IDS_KEY));
		}


		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof WordSelectionListener) {
			selectionListener = (WordSelectionListener) context;
			if (getActivity() != null) {
				// With notifyForDescendants set to true, changes to any URI under CONTENT_URI also
				// trigger a reload.
				getActivity().getContentResolver().registerContentObserver(CoreWord.WordColumns.CONTENT_URI, true, changeObserver);
			}
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		selectionListener = null;
		if (getActivity() != null) {
			getActivity().getContentResolver().unregisterContentObserver(changeObserver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (recyclerView != null) {
			recyclerView.requestFocus();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The ordinal is read back by values()[index] in onCreateView.
		outState.putInt(SORT_ORDER_KEY, sortOrder.ordinal());

		outState.putBoolean(IS_EDITING_KEY, adapter != null && adapter.isEditing());
		outState.putIntArray(SELECTED_IDS_KEY, adapter.getSelectedIds());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	public void onWordClick(CoreWord word) {
		if (selectionListener != null) {
			selectionListener.onWordSelected(word);
		}
	}

	@Override
	public void onWordLongClick(CoreWord word) {
		// Any word's long click toggles the mode; the word itself is not used.
		this.setEditMode(!isEditing());
	}

	@Override
	public void onSelectionChanged() {
		// INVISIBLE rather than GONE keeps the button's layout space while nothing is selected.
		if (adapter.getSelectedIds().length > 0) {
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.INVISIBLE);
		}
	}

	public boolean isEditing() {
		return adapter.isEditing();
	}

	public boolean handleBackPressed() {
		// Returning true tells the caller that the back press was used up by leaving edit mode.
		if (adapter.isEditing()) {
			setEditMode(false);
			return true;
		}
		return false;
	}

	public void setEditMode(boolean isEditing) {
		adapter.setEditing(isEditing);
		toolbar.setVisibility(isEditing ? View.VISIBLE : View.GONE);

		// The toolbar's visibility changes at once, and the animation slides it down on entering
		// edit mode and up on leaving it.
		int animId = isEditing ? R.anim.translate_down : R.anim.translate_up;
		Animation animation = AnimationUtils.loadAnimation(getContext(), animId);
		toolbar.startAnimation(animation);
	}

	private void deleteSelectedWords() {
		int[] selectedIds = adapter.getSelectedIds();
		if (selectedIds.length > 0) {
			// The list is requeried after the soft delete so the removed rows disappear, and only
			// then does edit mode end.
			database.softDeleteWords(selectedIds);
			reloadCursor();
			setEditMode(false);
		}
	}

	private Cursor queryCursor(ListFilter listFilter, SortOrder sortOrder, String searchQuery) {
		// getSelection returns a selection clause from WordRepository, not the label field.
		String filterSelection = listFilter.getSelection();
		String orderBy = sortOrder.getOrderClause();
		return database.queryWords(filterSelection, searchQuery, orderBy);
	}

	private void reloadCursor() {
		// The cursor field is replaced on each reload, and onDestroyView closes whichever one is
		// current.
		cursor = queryCursor(listFilter, sortOrder, searchQuery);
		adapter.changeCursor(cursor, sortOrder);
	}

	private void forceEnglishInput(EditText editText) {
		// setImeHintLocales needs API 24; the private IME option below is set on every version and
		// only matters to keyboards that read it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			LocaleList englishOnly = new LocaleList(Locale.ENGLISH);
			editText.setImeHintLocales(englishOnly);
		}

		editText.setPrivateImeOptions("defaultInputmode=english");
	}

	private void applyEnglishInputToSearch(SearchView searchView) {
		// SearchView has SearchAutoComplete internally
		for (int i = 0; i < searchView.getChildCount(); i++) {
			View child = searchView.getChildAt(i);
			if (child instanceof ViewGroup) {
				applyEnglishInputToChildren((ViewGroup) child);
			} else if (child instanceof EditText) {
				forceEnglishInput((EditText) child);
			}
		}
	}

	private void applyEnglishInputToChildren(ViewGroup vg) {
		// Depth-first walk, and every EditText found at any depth gets the English hints.
		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			if (v instanceof ViewGroup) {
				applyEnglishInputToChildren((ViewGroup) v);
			} else if (v instanceof EditText) {
				forceEnglishInput((EditText) v);
			}
		}
	}

	private void onSearchTextChanged(String text) {
		searchQuery = text;
		reloadCursor();
	}

	private void onSortClicked() {
		final String[] items = SortOrder.getLabels();
		new AlertDialog.Builder(getActivity(), R.style.CategoryDialogTheme)
			.setSingleChoiceItems(items, sortOrder.ordinal(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog can outlive the view, so a missing adapter makes the click do
					// nothing.
					if (adapter == null) {
						return;
					}

					// Only a valid index changes the sort, while focus and dismissal happen either
					// way.
					if (which >= 0 && which < SortOrder.values().length) {
						sortOrder = SortOrder.values()[which];
						reloadCursor();
						// Analytics is logged only after the reload with the new order.
						Analytics.logWordListSorted(sortOrder);
					}
					recyclerView.requestFocus();
					dialog.dismiss();
				}
			}).show();
	}

	private void selectAll() {
		adapter.selectAll();
	}

	private void showDeleteConfirmation() {
		recyclerView.requestFocus();
		new AlertDialog.Builder(getActivity(), R.style.DeleteDialogTheme)
			.setTitle(R.string.delete_dialog_title)
			.setMessage(R.string.delete_dialog_message)
			.setNegativeButton("no", null)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Same guard as in the sort dialog, so a confirmation after the view is gone
					// does nothing.
					if (adapter == null) {
						return;
					}
					deleteSelectedWords();
				}
			}).show();
	}

	private void deselectAll() {
		adapter.clearSelection();
	}

	public enum ListFilter {
		ALL_SAVED("All"),
		WEAK("Weak"),
		STRONG("Strong"),
		NOT_STUDIED("NotStudied");

		public final String label;
		ListFilter(String label) {
			this.label = label;
		}

		/**
		 * Maps each filter to a selection clause held by WordRepository for the query's WHERE
		 * part.
		 */
		String getSelection() {
			switch (this) {
				case ALL_SAVED:
					return WordRepository.getACTIVE_SELECTION();
				case WEAK:
					return WordRepository.getSTRUGGLING_SELECTION();
				case STRONG:
					return WordRepository.getLEARNED_SELECTION();
				case NOT_STUDIED:
					return WordRepository.getNEW_SELECTION();
			}
			// Unreached with the four constants, but the switch needs a return after it.
			return null;
		}
	}

	public enum SortOrder {
		SAVED_AT
		,SOURCE
		,DUE_ASC
		,DUE_DESC
		,PINYIN_ASC
		,PINYIN_DESC
		;

		/**
		 * Labels follow ordinal order, so a dialog index equals an ordinal; for example, index 2
		 * picks DUE_ASC, whose clause is "due_at ASC".
		 */
		public static String[] getLabels() {
			SortOrder[] values = SortOrder.values();
			String[] labels = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				labels[i] = values[i].getDisplayName();
			}
			return labels;
		}

		String getOrderClause() {
			switch (this) {
				case SAVED_AT:
					return "saved_at DESC";
				case PINYIN_ASC:
					return "translit_sort ASC";
				case PINYIN_DESC:
					return "translit_sort DESC";
				case DUE_ASC:
					return "due_at ASC";
				case DUE_DESC:
					return "due_at DESC";
				case SOURCE:
					return "document_title ASC";
			}
			// Unreached fallback, like the one in ListFilter.
			return "";
		}

		String getDisplayName() {
			switch (this) {
				case SAVED_AT:
					return "Date saved";
				case PINYIN_ASC:
					// Only the label depends on the flag, and both labels sort by the same
					// translit_sort column.
					if (BooleanFlags.isReleaseOn()) {
						return "Pinyin A-Z";
					} else {
						return "Romaji A-Z";
					}
				case PINYIN_DESC:
					if (BooleanFlags.isReleaseOn()) {
						return "Pinyin Z-A";
					} else {
						return "Romaji Z-A";
					}
				case DUE_ASC:
					return "Due date - oldest to newest";
				case DUE_DESC:
					return "Due date - newest to oldest";
				case SOURCE:
					return "Source (lesson, story)";
			}
			return "";
		}
	}

	private class ListChangeObserver extends ContentObserver {

		public ListChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Each notification requeries on the Handler's thread; the Handler is made at field
			// initialisation and so uses the looper of the thread that builds the fragment.
			reloadCursor();
		}
	}

	public interface WordSelectionListener {
		void onWordSelected(CoreWord word);
	}

}
