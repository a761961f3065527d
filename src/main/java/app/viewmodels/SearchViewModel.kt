/*
 * Holds the search screen's state: query text, focus, loading and error flags as Compose state,
 * plus a recent-searches list kept in a StateFlow and saved through Preferences. onSearch records
 * the query as a recent term, then in viewModelScope marks loading, collects the SearchApi flow
 * and passes each response's item documents to a LessonListViewModel2, which shows them filtered
 * by the cleaned query. A failure empties that list and sets a user-facing error message. Recent
 * searches are read once at construction, and every change to them is saved straight away.
 */
package app.viewmodels

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.content2.Source
import app.downloads.DownloadManager
import app.downloads.NoOpUserLessonService
import app.downloads.ReaderUserLessonService
import app.preferences.DefaultPreferences
import app.preferences.Preferences
import app.preferences.SharedPreferencesStore
import app.search.DummySearchService
import app.search.SearchApi
import app.search.SearchService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.pridara.duchinese.R
import org.pridara.duchinese.models.api.Item

/**
 * The defaults let the model be built without a Context; createSearchViewModel supplies the real
 * services.
 */
class SearchViewModel(
    private val searchService: SearchApi = DummySearchService(),
    private val userLessonService: DownloadManager = NoOpUserLessonService(),
    private val preferences: Preferences = DefaultPreferences(),
) : ViewModel() {
    private val query = mutableStateOf("")
    private val recentSearches = MutableStateFlow<List<String>>(emptyList())
    private val recentSearchesFlow = recentSearches.asStateFlow()
    private val loading = mutableStateOf(false)
    /**
     * The results list shares userLessonService and is tagged Source.SEARCH; this model only feeds
     * it documents, terms and loading flags.
     */
    private val searchResults = LessonListViewModel2("", "Search results", Source.SEARCH, userLessonService)
    private val focused = mutableStateOf(false)
    private val errorMessage = mutableStateOf<String?>(null)

    companion object {
        fun createSearchViewModel(context: Context): SearchViewModel {
            // Recent searches live in their own private preferences file, "search_preferences".
            val preferences = context.getSharedPreferences("search_preferences", Context.MODE_PRIVATE)
            return SearchViewModel(SearchService(context), ReaderUserLessonService.getInstance(context), SharedPreferencesStore(preferences))
        }
    }

    init {
        loadRecentSearches()
    }

    private fun loadRecentSearches() {
        recentSearches.value = preferences.loadRecentSearches()
    }

    /**
     * Runs once per flow emission, so each response replaces the shown documents, then filters
     * them by the cleaned query as a single term.
     */
    private fun showResults(items: List<Item>) {
        hideProgress()
        val documents = items.map { it.document }
        searchResults.showDocuments(ArrayList(documents))
        searchResults.filterByTerms(listOf(getCleanedQuery()))
    }

    fun onSearch() {
        val query = query.value
        // A blank query such as "   " resets the screen instead of searching.
        if (query.isBlank()) {
            clearSearch()
            return
        }

        // The term is recorded before the request, so it stays in the recents even if the search
        // fails.
        addToRecent(query)
        viewModelScope.launch {
            startSearch()

            try {
                val searchFlow = searchService.search(getCleanedQuery())
                // collect suspends until the flow completes, keeping this coroutine alive for
                // later emissions.
                searchFlow.collect { response -> showResults(response.items) }
            }
            catch (e: Exception) {
                hideProgress()
                showError(e)
            }
        }
    }

    private fun startSearch() {
        loading.value = true
        errorMessage.value = null
        searchResults.setLoading(true)
    }

    /**
     * Only the list's busy flag is cleared; `loading` stays true until clearSearch resets it.
     */
    private fun hideProgress() {
        searchResults.setLoading(false)
    }

    fun removeFromRecent(term: String) {
        val terms = recentSearches.value.toMutableList()
        terms.remove(term)
        recentSearches.value = terms
        preferences.saveRecentSearches(terms)
    }

    fun clearSearch() {
        query.value = ""
        loading.value = false
        focused.value = false
        errorMessage.value = null
        searchResults.clearDocuments()
        searchResults.filterByTerms(emptyList())
    }

    fun onFocusChanged(focused: Boolean) {
        this.focused.value = focused
    }

    fun onTextChanged(text: String) {
        query.value = text
    }

    /**
     * A query of only punctuation, such as "?!", sanitizes to "" and is not recorded, though
     * onSearch still searches with that empty cleaned string.
     */
    private fun addToRecent(term: String) {
        val trimmed = sanitizeTerm(term)
        if (trimmed.isEmpty()) return

        val terms = recentSearches.value.toMutableList()
        // Removing before inserting moves a repeat to the front: with "cat" at index 3, it ends at
        // index 0 and the size is unchanged.
        terms.remove(trimmed)
        terms.add(0, trimmed)

        // The list is capped at 10, so adding a new term to a full list drops the oldest (last)
        // one.
        if (terms.size > 10) terms.removeAt(terms.size - 1)

        recentSearches.value = terms
        preferences.saveRecentSearches(terms)
    }

    fun clearRecentSearches() {
        recentSearches.value = emptyList()
        preferences.saveRecentSearches(emptyList())
    }

    fun clearErrorMessage() {
        errorMessage.value = null
    }

    fun getCleanedQuery(): String {
        return sanitizeTerm(query.value)
    }

    fun getStatusMessage(context: Context): String {
        // Shows "No results found" only when a search has started, the list is no longer busy and
        // it holds nothing; otherwise it shows the loading text.
        return if (isLoading() && !searchResults.isBusy() && searchResults.isEmpty()) {
            "No results found"
        }
        else {
            context.getString(R.string.search_loading)
        }
    }

    fun getErrorMessage(): String? {
        return errorMessage.value
    }

    fun getSearchResults(): LessonListViewModel2 {
        return searchResults
    }

    fun getRecentSearchesFlow(): StateFlow<List<String>> {
        return recentSearchesFlow
    }

    /**
     * For example, 0 items gives "", 1 gives "1 result" and 7 gives "7 results".
     */
    fun getResultsCountText(): String {
        val count = searchResults.items.size
        return if (count == 0) {
            ""
        }
        else if (count == 1) {
            "1 result"
        }
        else {
            "$count results"
        }
    }

    fun getQuery(): String {
        return query.value
    }

    fun isNoResultsState(): Boolean {
        return !searchResults.isBusy() && !hasResults()
    }

    fun shouldShowRecent(): Boolean {
        // Recents show when the field is focused or no search has started, and only if there is at
        // least one term.
        return (isFocused() || !isLoading()) && !recentSearchesFlow.value.isEmpty()
    }

    private fun hasResults(): Boolean {
        return !searchResults.isEmpty()
    }

    fun isLoading(): Boolean {
        return loading.value
    }

    private fun showError(error: Throwable) {
        // The match is case-insensitive, so a message like "No internet" picks the connection
        // text.
        val message = if ((error.message?.contains("Internet", ignoreCase = true) == true))
            "Unable to search. Please check your internet connection and try again."
        else
            "Search failed. Please try again later."

        errorMessage.value = message
        searchResults.showDocuments(ArrayList(), false)
    }

    fun isFocused(): Boolean {
        return focused.value
    }

    private fun sanitizeTerm(term: String): String {
        // Keeps letters, digits and whitespace only, without trimming: "C++ 101!" becomes "C 101".
        return buildString { for (c in term) { if (c.isLetterOrDigit() || c.isWhitespace()) append(c) } }
    }
}
