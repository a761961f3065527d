package app.cache

import android.content.Context

/**
 * Where a shuffled section's page starts. The start is kept per section together with the item
 * identifiers it was counted over, so a changed list starts again at its first item.
 */
interface ListCache {
    /** The stored start of [sectionId]'s page, or null when none is stored for these items. */
    fun findStartIndex(sectionId: String, identifiers: List<String>): Int?

    /** Moves the start one page on (wrapping round to the list's start), stores and returns it. */
    fun nextStartIndex(sectionId: String, startIndex: Int?, identifiers: List<String>, pageSize: Int): Int?
}

/** A [ListCache] in the app's shared preferences, so the shuffled page survives a restart. */
class ContextListCache(context: Context) : ListCache {
    private val preferences = context.getSharedPreferences("list_cache", Context.MODE_PRIVATE)

    override fun findStartIndex(sectionId: String, identifiers: List<String>): Int? {
        if (preferences.getString("$sectionId.items", null) != identifiers.joinToString(",")) return null
        return preferences.getInt("$sectionId.start", 0).takeIf { it in identifiers.indices }
    }

    override fun nextStartIndex(sectionId: String, startIndex: Int?, identifiers: List<String>, pageSize: Int): Int? {
        if (identifiers.isEmpty()) return null
        val next = ((startIndex ?: 0) + pageSize) % identifiers.size
        preferences.edit()
            .putString("$sectionId.items", identifiers.joinToString(","))
            .putInt("$sectionId.start", next)
            .apply()
        return next
    }
}
