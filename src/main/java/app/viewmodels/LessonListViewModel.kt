/*
 * Builds the state behind a lesson list screen from a starting URL, a fixed parameter map and a
 * filter settings source. The constructor takes the order query parameter out of the URL and turns
 * it into the filter model's starting sort, then creates the paged list model on the remaining
 * URL. The list's parameters are the fixed map with the filter's parameters laid over it. Once
 * both models exist, three debounced observers refetch the list when the filters, the hide-read
 * setting or the sort change, and a fourth writes the list's total count back to the filter model
 * as a label.
 */
package app.viewmodels

import android.content.Context
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.content2.Source
import app.downloads.DownloadManager
import app.reader.study.LessonFilterSettings
import app.study.FilterViewModel
import db.SortOrder
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class LessonListViewModel(
    context: Context,
    userLessonService: DownloadManager,
    shouldAutoFetch: Boolean,
    title: String,
    initialUrlPath: String?,
    initialParams: Map<String, Any>,
    sectionName: String,
    source: Source,
    showSort: Boolean,
    filterService: LessonFilterSettings,
) : ViewModel() {

    /**
     * The fixed base map that every refetch starts from, so earlier filter values never build up
     * in it.
     */
    private val params = initialParams
    val filterState: FilterViewModel

    val lessonList: LessonPagedListViewModel

    companion object {
        fun createFactory(
            context: Context,
            userLessonService: DownloadManager,
            title: String,
            initialUrlPath: String?,
            sectionName: String,
            source: Source,
            showSort: Boolean,
            initialParams: Map<String, Any>,
            filterService: LessonFilterSettings
        ): ViewModelProvider.Factory {
            // The factory always builds the model with auto-fetch turned on.
            return object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return LessonListViewModel(context, userLessonService, true,
                                               title, initialUrlPath, initialParams, sectionName, source,
                                               showSort, filterService) as T
                }
            }
        }
    }

    // Splits the order parameter off the URL and maps it to a sort order
    private fun parseUrl(urlPath: String?): Pair<String?, SortOrder?> {
        // With no URL there is nothing to fetch from and no sort to read.
        if (urlPath == null) return Pair(null, null)

        return try {
            val url = URL(urlPath)
            // If a key appears twice, associate keeps its last value. A piece that does not split
            // into exactly one key and one value becomes an empty key and value.
            val queryParams = url.query?.split("&")?.associate {
                val parts = it.split("=")
                if (parts.size == 2) {
                    URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts[1], "UTF-8")
                } else {
                    "" to ""
                }
            } ?: return Pair(urlPath, null)

            // Without an order parameter the URL is returned untouched, not rebuilt.
            val order = queryParams["order"] ?: return Pair(urlPath, null)

            // Rebuild the URL from the remaining parameters
            val filtered = queryParams.filterKeys { it != "order" }

            // The remaining pairs are rejoined in their original order, with their keys and values
            // encoded again.
            val queryString = if (filtered.isEmpty()) "" else filtered.entries.joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"}

            val strippedUrl = if (queryString.isEmpty()) {
                "${url.protocol}://${url.authority}${url.path}"
            } else {
                "${url.protocol}://${url.authority}${url.path}?$queryString"
            }

            // An unknown order value still has its parameter removed from the URL, but no sort is
            // applied.
            val sortOption = when (order) {
                "latest" -> SortOrder.NEWEST
                "newest" -> SortOrder.NEWEST
                "oldest" -> SortOrder.OLDEST
                "rank" -> SortOrder.POPULARITY
                else -> null
            }

            Pair(strippedUrl, sortOption)
        } catch (e: Exception) {
            Pair(urlPath, null)
        }
    }

    /**
     * The order of these steps matters. The list needs filterState's query parameters, and
     * setupBindings reads both models.
     */
    init {
        val (strippedUrl, sortOrder) = parseUrl(initialUrlPath)

        filterState = FilterViewModel(filterService,
                                      showSort,
                                      initialSortOption = sortOrder)

        // The URL is null only when no starting URL was given, and then an empty path is passed.
        lessonList = LessonPagedListViewModel(context, title, sectionName, source,
                                              userLessonService, shouldAutoFetch, strippedUrl ?: "",
                                              mergeFilters(initialParams, filterState.queryParams))

        setupBindings()
    }

    private fun mergeFilters(
        initialParams: Map<String, Any>,
        filterParams: Map<String, String>,
    ): Map<String, Any> {
        // When a key is in both maps, the filter's value wins. For example, {level=1, tag=a} with
        // {level=2} gives {level=2, tag=a}.
        val result = initialParams.toMutableMap()
        filterParams.forEach { (k, v) -> result[k] = v }
        return result
    }

    private fun setupBindings() {

        viewModelScope.launch {
            // drop(1) skips the value snapshotFlow emits when it starts, so creating the model
            // does not fetch a second time. debounce(300) turns quick changes into a single fetch
            // after 300 ms of quiet.
            snapshotFlow { filterState.getFilters() }.drop(1).distinctUntilChanged().debounce(300).collect {
                val newParams = mergeFilters(params, filterState.queryParams)
                submitFilters(newParams)
            }
        }

        viewModelScope.launch {
            snapshotFlow { filterState.getHideReadLessons() }.drop(1).distinctUntilChanged().debounce(300).collect {
                // The emitted value is passed to buildQueryParams directly instead of being read
                // back from filterState.
                val newParams = mergeFilters(params,filterState.buildQueryParams(hideReadLessons = it))
                submitFilters(newParams)
            }
        }

        viewModelScope.launch {
            snapshotFlow { filterState.getSortOption() }.drop(1).distinctUntilChanged().debounce(300).collect {
                val newParams = mergeFilters(params, filterState.buildQueryParams(sortOption = it))
                submitFilters(newParams)
            }
        }

        viewModelScope.launch {
            // This count flow is not dropped, so the current total shows at once. A total of 42
            // shows as "42 results".
            snapshotFlow { lessonList.totalCount }.collect {
                filterState.setResultCount("${it} results")
            }
        }
    }

    /**
     * Each change sends the full merged map, not just the changed keys.
     */
    private fun submitFilters(filterParams: Map<String, Any>) {
        lessonList.fetch(filterParams)
    }
}
