package app.preferences

import android.content.SharedPreferences
import org.json.JSONArray

/** Where the search screen keeps its recent search terms, most recent first. */
interface Preferences {
    fun loadRecentSearches(): List<String>
    fun saveRecentSearches(terms: List<String>)
}

/** Keeps the terms in memory only, for a search view model made without a store. */
class DefaultPreferences : Preferences {
    private var terms: List<String> = emptyList()

    override fun loadRecentSearches(): List<String> = terms

    override fun saveRecentSearches(terms: List<String>) {
        this.terms = terms.toList()
    }
}

/** Keeps the terms in [preferences] as one JSON array, so their order survives a restart. */
class SharedPreferencesStore(private val preferences: SharedPreferences) : Preferences {
    override fun loadRecentSearches(): List<String> {
        val stored = JSONArray(preferences.getString(RECENT_SEARCHES, "[]"))
        return List(stored.length()) { stored.getString(it) }
    }

    override fun saveRecentSearches(terms: List<String>) {
        preferences.edit().putString(RECENT_SEARCHES, JSONArray(terms).toString()).apply()
    }

    private companion object {
        const val RECENT_SEARCHES = "recent_searches"
    }
}
