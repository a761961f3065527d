/*
 * Names three sort orders; each maps to a label for display and to a separate string value for the
 * API.
 */
package db

enum class SortOrder {

    POPULARITY,
    OLDEST,
    NEWEST;

    fun getLabel(): String {
        return when(this) {
            POPULARITY -> "popularity"
            OLDEST -> "from oldest"
            NEWEST -> "from newest"
        }
    }

    fun getApiValue(): String {
        return when(this) {
            POPULARITY -> "rank"
            OLDEST -> "oldest"
            NEWEST -> "latest"
        }
    }
}
