/*
 * Lists the words of a finished test. Their ids come from the host activity's intent, and the list
 * is ordered by the store's due_at column, with a label giving the count. Tapping a word opens the
 * detail screen under request code 1384, and on return the list is queried again. The fragment
 * keeps the current cursor and closes it when it is replaced or the fragment is destroyed.
 */
package org.pridara.duchinese.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.DeviceUtils;
import org.pridara.duchinese.models.Word;
import org.pridara.duchinese.storage.WordStore;
import org.pridara.duchinese.views.WordDetailActivity;

public class WordTestResultFragment extends Fragment
    implements ResultAdapter.OnWordClickListener {
  private Cursor wordCursor;
  private ResultAdapter resultAdapter;
  private WordStore wordStore;
  private RecyclerView wordList;
  private TextView reviewedLabel;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_word_test_result, container, false);

    Context context = view.getContext();

    wordStore = WordStore.getInstance(context);

    wordList = (RecyclerView) view.findViewById(R.id.list);
    wordList.setLayoutManager(new LinearLayoutManager(context));

    view.findViewById(R.id.practice_finish)
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                androidx.core.app.f.c(getActivity());
              }
            });

    reviewedLabel = (TextView) view.findViewById(R.id.result_reviewed_words);

    populateResults();

    return view;
  }

  /**
   * Does nothing without an activity or the ids extra. The new adapter is attached before the old
   * cursor is closed, so the list never reads from a closed cursor.
   */
  private void populateResults() {
    if (getActivity() == null) return;

    int[] wordIds = getActivity().getIntent().getIntArrayExtra("org.pridara.duchinese.WORD_IDS");
    if (wordIds == null) return;

    Cursor oldCursor = wordCursor;
    wordCursor = wordStore.getWordsByIds(wordIds, "due_at");
    resultAdapter =
        new ResultAdapter(
            wordCursor, WordTestResultFragment.this, DeviceUtils.getDeviceInfo(getContext()));
    wordList.setAdapter(resultAdapter);
    if (oldCursor != null) oldCursor.close();

    // Exactly one word uses the singular string; any other count is formatted into the plural
    // string.
    if (wordIds.length == 1) {
      reviewedLabel.setText(R.string.words_practice_results_reviewed_1);
    } else {
      String reviewedString =
          String.format(getString(R.string.words_practice_results_reviewed_N), wordIds.length);
      reviewedLabel.setText(reviewedString);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Closes the last cursor that was handed to the adapter.
    if (wordCursor != null) wordCursor.close();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1384) {
      // Reload the results after returning from the word detail screen.
      populateResults();
    }
  }

  @Override
  public void onWordClicked(final Word word) {
    wordStore.getWordById(word.getId());

    // The detail screen receives the word id and a parent tag. Request code 1384 must match the
    // check in onActivityResult, or the list will not reload.
    Intent intent = new Intent(getActivity(), WordDetailActivity.class);
    intent.putExtra("org.pridara.duchinese.WORD_ID", word.getId());
    intent.putExtra("org.pridara.duchinese.PARENT", "WORD_TEST_RESULT");
    startActivityForResult(intent, 1384);
  }
}
