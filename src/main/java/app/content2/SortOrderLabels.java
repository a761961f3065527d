package app.content2;

import org.pridara.duchinese.ui.fragments.wordList.WordListFragment;

/**
 * The labels that analytics reports for the word list's sort orders.
 */
class SortOrderLabels {
    static String toLabel(WordListFragment.SortOrder sortOrder) {
        switch (sortOrder) {
            case SAVED_AT: return "SavedAt";
            case SOURCE: return "Source";
            case DUE_ASC: return "DueAsc";
            case DUE_DESC: return "DueDesc";
            case PINYIN_ASC: return "PinyinAsc";
            case PINYIN_DESC: return "PinyinDesc";
        }
        return "";
    }
}
