/*
 * Lesson filter contract: the filter set and hide-studied flag with their setters, a sync step,
 * and conversion of filters, flag and sort order into string parameters.
 */
package app.reader.study

import db.SortOrder

interface LessonFilterSettings {
    val filters: Set<String>
    val isHideStudiedLessons: Boolean

    fun getFilterParams(
        filters: Set<String>,
        hideStudiedLessons: Boolean,
        sortOption: SortOrder?,
    ): Map<String, String>

    fun setFilters(filters: Set<String>)

    fun syncFilters()

    fun setHideStudiedLessons(hide: Boolean)
}
