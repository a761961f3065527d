/*
 * Adapts a dictionary searcher to the DictionaryLookup interface. lookup picks which text of the
 * word to search and sends it to either a per-character search or a whole-word search. Each
 * search's result iterator is drained into a list of view models, which is passed to the caller's
 * callback. The useTraditional flag is fixed at construction and controls both which text is
 * searched and how each entry view model is built.
 */
package app.reader.study

import android.content.Context
import app.cache.DictionaryLookup as DictionarySearcher
import app.study.DictionaryEntryViewModel
import app.study.WordViewModel

class DictionaryLookupImpl(context: Context, useTcHanzi: Boolean) : DictionaryLookup {
    private val useTraditional: Boolean
    private val searcher: DictionarySearcher

    init {
        searcher = DictionarySearcher(context)
        this.useTraditional = useTcHanzi
    }

    private fun searchCharacters(text: String, entriesCallback: (List<DictionaryEntryViewModel>) -> Unit) {
        searcher.lookupEachCharacter(text) { collectCharEntries(entriesCallback, it) }
    }

    /**
     * Drains the iterator fully before calling onResult once, so the caller receives a single
     * list, which is empty if no entry matched.
     */
    private fun collectCharEntries(onResult: (List<DictionaryEntryViewModel>) -> Unit, it: Iterator<DictionarySearcher.WordEntry>) {
        val entries: MutableList<DictionaryEntryViewModel> = mutableListOf()
        while (it.hasNext()) {
            entries.add(DictionaryEntryViewModel(it.next(), this.useTraditional))
        }
        onResult.invoke(entries)
    }


    private fun searchWords(text: String, entriesCallback: (List<DictionaryEntryViewModel>) -> Unit) {
        searcher.lookup(text) { collectWordEntries(entriesCallback, it) }
    }

    private fun collectWordEntries(
        onResult: (List<DictionaryEntryViewModel>) -> Unit,
        it: Iterator<DictionarySearcher.WordEntry>
    ) {
        val entries: MutableList<DictionaryEntryViewModel> = mutableListOf()
        while (it.hasNext()) {
            entries.add(DictionaryEntryViewModel(it.next(), useTraditional))
        }
        onResult(entries)
    }


    override fun lookup(word: WordViewModel.DictWord?, forChars: Boolean, onResult: (List<DictionaryEntryViewModel>) -> Unit) {
        // A null word still answers through the callback, with an empty list, so callers always
        // get a result.
        if (word == null) {
            onResult(listOf<DictionaryEntryViewModel>())
            return

        }
        // When useTraditional is true the search uses primaryText, otherwise secondaryText.
        val search = if (useTraditional) word.primaryText else word.secondaryText
        if (forChars) {
            searchCharacters(search, onResult)
        } else {
            searchWords(search, onResult)
        }
    }

}
