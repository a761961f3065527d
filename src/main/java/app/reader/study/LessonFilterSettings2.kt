/*
 * Stores lesson filter settings on UserManager, covering the level filters and the hide-studied
 * flag. It also turns a filter selection into API query parameters.
 */
package app.reader.study

import db.SortOrder
import org.pridara.duchinese.models.UserManager

class LessonFilterSettings2(private val user: UserManager) : LessonFilterSettings {

    /**
     * A null filterLevels gives an empty set, and duplicate levels collapse.
     */
    override val filters: Set<String>
        get() = user.filterLevels?.toSet() ?: emptySet()

    override fun setFilters(filters: Set<String>) {
        user.filterLevels = filters.toList()
    }

    override val isHideStudiedLessons: Boolean
        get() = user.isFilterHideStudied

    override fun setHideStudiedLessons(hide: Boolean) {
        user.isFilterHideStudied = hide
    }

    override fun getFilterParams(
        filters: Set<String>,
        hideStudiedLessons: Boolean,
        sortOption: SortOrder?,
    ): Map<String, String> {
        val params = mutableMapOf<String, String>()

        if (filters.isNotEmpty()) {
            // For example, levels {"1","3"} produce levels=1,3, joined in the set's iteration
            // order. With no filters, no flag and no sort, the map is empty.
            params["levels"] = filters.joinToString(",")
        }
        if (hideStudiedLessons) {
            params["hide_studied"] = "true"
        }
        sortOption?.let { params["order"] = it.getApiValue() }

        return params
    }

    override fun syncFilters() {
        user.resetSync()
    }
}
