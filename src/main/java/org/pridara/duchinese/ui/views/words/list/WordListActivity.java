/*
 * Shows a list of saved words in a fragment and titles the screen from a list-filter extra in the
 * launching intent. onCreate sets the title and looks up the fragment, which the back and
 * edit-menu handlers then use. Tapping a word opens the dictionary screen for that word's database
 * id and logs the opening with the word list as source.
 */
package org.pridara.duchinese.ui.views.words.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.CoreWord;
import org.pridara.duchinese.ui.fragments.wordList.WordListFragment;
import org.pridara.duchinese.ui.views.dictionary.DictionaryActivity;

import app.content2.Analytics;
import app.content2.Source;

public class WordListActivity extends AppCompatActivity implements WordListFragment.WordSelectionListener {

    /**
     * Assigned only in onCreate from the layout; null if no fragment with that id is found.
     */
    WordListFragment listFragment;

    private String getListTitle() {
        Intent intent = getIntent();
        WordListFragment.ListFilter listType = (WordListFragment.ListFilter) intent.getSerializableExtra("org.pridara.duchinese.EXTRA_LIST_TYPE");

        // A launch without the filter extra gets an empty title.
        if (listType == null) {
            return "";
        }

        switch (listType) {
            case ALL_SAVED:
                return "All saved words";
            case WEAK:
                return "Weak words";
            case STRONG:
                return "Strong words";
            case NOT_STUDIED:
                return "Not studied words";
        }

        // Reached for any filter value that has no case above.
        return "";
    }

    @Override
    public void onBackPressed() {
        WordListFragment fragment = listFragment;

        if (fragment != null) {
            // If the fragment reports it handled the press, the activity stays open; otherwise the
            // default back behaviour runs.
            if (fragment.handleBackPressed()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_list);

        this.setTitle(getListTitle());

        FragmentManager manager = getSupportFragmentManager();

        // Looked up after setContentView so the fragment in the inflated layout can be found.
        listFragment = (WordListFragment) manager.findFragmentById(R.id.fragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_word_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            // Each tap flips the fragment's current edit state.
            listFragment.setEditMode(!listFragment.isEditing());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWordSelected(CoreWord word) {
        Intent intent = new Intent(this, DictionaryActivity.class);
        // The word is identified by its database id, under the extra key that DictionaryActivity
        // defines.
        intent.putExtra(DictionaryActivity.Companion.getWordIdExtra(), word.getDbId());
        Analytics.logWordDetailsOpened(Source.WORD_LIST);
        startActivity(intent);
    }
}
