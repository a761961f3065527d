/*
 * Maps each sort order to the sorter that decides where group boundaries fall and what each header
 * says; the adapter's buildGroups takes its sorter from here.
 */
package org.pridara.duchinese.ui.fragments.wordList

import sorting.DueSorter
import sorting.PinyinSorter
import sorting.SavedAtSorter
import sorting.SourceSorter
import sorting.WordSorter

class WordSorters {
    companion object {
        /**
         * Ascending and descending orders share a sorter type, so both directions group alike,
         * while row order comes from the cursor.
         */
        private val sorters = mapOf<WordListFragment.SortOrder, WordSorter>(
            Pair(WordListFragment.SortOrder.PINYIN_ASC, PinyinSorter()),
            Pair(WordListFragment.SortOrder.PINYIN_DESC, PinyinSorter()),
            Pair(WordListFragment.SortOrder.DUE_ASC, DueSorter()),
            Pair(WordListFragment.SortOrder.DUE_DESC, DueSorter()),
            Pair(WordListFragment.SortOrder.SOURCE, SourceSorter()),
            Pair(WordListFragment.SortOrder.SAVED_AT, SavedAtSorter()),
        )

        @JvmStatic
        fun getSorter(sortOrder: WordListFragment.SortOrder): WordSorter {
            return sorters[sortOrder] ?: throw IllegalArgumentException("Unsupported sort order: $sortOrder")
        }
    }
}
