/*
 * Inflates the finished-reading-words layout and keeps a reference to its ListView; the fragment
 * reads no arguments and holds no other state in the code here.
 */
package org.pridara.duchinese.fragments.lesson;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.pridara.duchinese.R;

public final class FinishedReadingWordsFragment extends Fragment {
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_finished_reading_words, container, false);

        this.listView = (ListView) view.findViewById(R.id.listView);

        return view;
    }
}
