/*
 * Keeps the lesson filter screen's state in Compose state: one FilterLevel per level with a
 * selected flag, plus a hide-read flag, a sort order and a result count text. The constructor
 * restores the selection and the hide flag from LessonFilterSettings. selectLevel and
 * deselectLevel write them back through applyFilters. Query parameters come from getFilterParams,
 * built from the level labels, the hide flag and the sort order.
 */
package app.study

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.reader.study.LessonFilterSettings
import db.SortOrder
import org.pridara.duchinese.models.CoreWord

class FilterViewModel(
    private val filterService: LessonFilterSettings,
    private val showSortOptions: Boolean = false,
    resultCount: String? = null,
    initialSortOption: SortOrder? = null
) : ViewModel() {
    private val resultCount = mutableStateOf(resultCount)
    private val filters = mutableStateOf<List<FilterLevel>>(emptyList())
    private val hideReadLessons = mutableStateOf(false)
    private val sortOption = mutableStateOf<SortOrder?>(null)
    private var suppressUpdates = false
    private var initialized = false

    val selectedLevels: Set<CoreWord.Level>
        get() = filters.value.filter { it.isSelected }.map { it.level }.toSet()

    /**
     * Tags are the labels of the selected levels, the same labels that init matches against
     * filterService.filters.
     */
    val selectedTags: Set<String>
        get() = filters.value.filter { it.isSelected }.map { it.level.label }.toSet()

    /**
     * Uses the current sort option, which applyFilters, unlike the level tags and the hide flag,
     * never writes back to filterService.
     */
    val queryParams: Map<String, String>
        get() = filterService.getFilterParams(selectedTags, getHideReadLessons(), sortOption.value)

    /**
     * Each null argument falls back to the current state, so a caller can preview parameters for a
     * changed selection without applying it. A null sortOption therefore cannot drop the sort; it
     * yields the current one.
     */
    fun buildQueryParams(
        filters: List<FilterLevel>? = null,
        hideReadLessons: Boolean? = null,
        sortOption: SortOrder? = null
    ): Map<String, String> {
        val tags = if (filters != null) {
            filters.filter { it.isSelected }.map { it.level.label }.toSet()
        } else {
            selectedTags
        }
        // An explicit false is kept, since only null triggers the fallback.
        val hide = hideReadLessons ?: getHideReadLessons()
        val sort = sortOption ?: getSortOption()
        return filterService.getFilterParams(tags, hide, sort)
    }

    init {
        // Restore the persisted filter settings.
        setHideReadLessons(filterService.isHideStudiedLessons)
        // Default to popularity unless a sort option is given.
        setSortOption(initialSortOption ?: SortOrder.POPULARITY)
        // Selected levels come first, and each group keeps the getAllLevels order; for example,
        // levels A, B, C with only C persisted give [C selected, A, B].
        val persisted = filterService.filters
        val levels = CoreWord.Level.getAllLevels()
        val selected = levels
            .filter { persisted.contains(it.label) }
            .map { FilterLevel(it, true) }
        val unselected = levels
            .filter { !persisted.contains(it.label) }
            .map { FilterLevel(it, false) }
        setFilters(selected + unselected)
        initialized = true
    }

    private fun setFilters(filters: List<FilterLevel>) {
        this.filters.value = filters
    }

    fun getHideReadLessons(): Boolean =
        hideReadLessons.value

    fun getFilters(): List<FilterLevel> =
        filters.value

    fun getResultCount(): String? =
        resultCount.value

    /**
     * Both null and "0" show as an empty string, so a zero count is hidden.
     */
    fun getDisplayResultCount(): String {
        val value = getResultCount()
        return if (value == "0") "" else (value ?: "")
    }

    fun getShowSortOptions(): Boolean = showSortOptions

    fun getSortOption(): SortOrder? =
        sortOption.value

    fun selectLevel(level: CoreWord.Level) {
        setFilters(getFilters().map { if (it.level == level) it.copy(isSelected = true) else it })
        applyFilters()
    }

    fun deselectLevel(level: CoreWord.Level) {
        setFilters(getFilters().map { if (it.level == level) it.copy(isSelected = false) else it })
        applyFilters()
    }

    /**
     * Stores the current tags and hide flag, then asks the settings to sync. A hide flag changed
     * through setHideReadLessons is stored only once this runs.
     */
    fun applyFilters() {
        if (suppressUpdates) {
            return
        }
        // Both settings are stored before syncFilters is called.
        filterService.setFilters(selectedTags)
        filterService.setHideStudiedLessons(getHideReadLessons())
        filterService.syncFilters()
    }

    fun setHideReadLessons(value: Boolean) {
        hideReadLessons.value = value
    }

    fun setResultCount(value: String?) {
        resultCount.value = value
    }

    fun setSortOption(value: SortOrder?) {
        sortOption.value = value
    }

    data class FilterLevel(
        val level: CoreWord.Level,
        val isSelected: Boolean
    )

    companion object {
        /**
         * Each create call passes the given arguments straight to the constructor and ignores
         * modelClass.
         */
        fun createFactory(
            filterService: LessonFilterSettings,
            showSortOptions: Boolean = false,
            resultCount: String? = null,
            initialSortOption: SortOrder? = null
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return FilterViewModel(filterService, showSortOptions, resultCount, initialSortOption) as T
            }
        }
    }
}
