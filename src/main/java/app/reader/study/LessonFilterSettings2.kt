package app.reader.study

import db.SortOrder
import org.pridara.duchinese.models.UserManager

class LessonFilterSettings2(private val user: UserManager) : AppSettings {

    override var filters: Set<String>
        get() = user.filterLevels?.toSet() ?: emptySet()
        set(filters) {
            user.filterLevels = filters.toList()
        }

    override var isHideStudiedLessons: Boolean
        get() = user.isFilterHideStudied
        set(hide) {
            user.isFilterHideStudied = hide
        }

    override fun getLessonTitles(
        filters: Set<String>,
        hideStudiedLessons: Boolean,
        sortOption: SortOrder?,
    ): Map<String, String> {
        val params = mutableMapOf<String, String>()

        // Only options that are set add a key. Filters {"A","B"} with hiding on give levels="A,B"
        // and hide_studied="true". Empty filters, false and a null sort add nothing.
        if (filters.isNotEmpty()) {
            params["levels"] = filters.joinToString(",")
        }
        if (hideStudiedLessons) {
            params["hide_studied"] = "true"
        }
        sortOption?.let { params["order"] = it.apiValue }

        return params
    }

    override fun resetFilters() {
        user.resetSync()
    }
}
