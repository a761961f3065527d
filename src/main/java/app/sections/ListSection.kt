/*
 * Turns a reader section's list data into item view models with duplicates removed and, when
 * shuffle is set, shows them one page at a time. The start of the page is Compose state that is
 * read from a ListCache and advanced through it. The cache key is the section id plus a hash of
 * the item ids, so a changed item list gets a new key. visibleItems builds the current page from
 * startIndex and pageSize, and updateStartIndex moves the page on.
 */
package app.sections

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.cache.ContextListCache
import app.cache.ListCache
import app.content2.Source
import app.study.FavoriteItemViewModel
import app.viewmodels.SectionItem
import kotlin.math.min
import org.pridara.duchinese.models.api.ReaderSection
import org.pridara.duchinese.models.api.SectionData
import org.pridara.duchinese.models.json.Studiable

class ListSection(context: Context, section: ReaderSection) : SectionItem(section) {
    private var items by mutableStateOf(emptyList<FavoriteItemViewModel>())
    private var pageSize by mutableStateOf(0)
    var moreUrl by mutableStateOf<String?>(null)
    var pagingEnabled by mutableStateOf(false)
    var startIndex by mutableStateOf<Int?>(null)
    var listSubtitle by mutableStateOf<String?>(null)

    private val cache: ListCache?
    private val sectionId: String

    init {
        val data = section.data as? SectionData.ListData
        if (data != null) {
            items =
                data.items.map {
                    FavoriteItemViewModel(
                        it.document,
                        section.toCrSection(),
                        analyticsSource = Source.forSectionList(section.id),
                    )
                }.distinctBy { it.getIdentifier() }
            // The cache key combines the section id with a hash of the item identifiers
            val itemIdHash = items.joinToString("-") { it.getIdentifier() }.hashCode()
            // A negative hash keeps its minus sign in the hex string.
            val itemIdHashString = itemIdHash.toString(16)
            sectionId = section.id + "-" + itemIdHashString
            moreUrl = data.moreUrl
            pagingEnabled = data.shuffle ?: false
            listSubtitle = data.subtitle
            // A cache exists only when paging is on, so non-paged lists never touch it.
            cache = if (pagingEnabled) ContextListCache(context) else null
            if (pagingEnabled) {
                // Without a count, the page holds at most five items, and fewer if the list is
                // shorter: a list of 3 items gives a page size of 3.
                pageSize = data.count ?: min(DEFAULT_PAGE_SIZE, items.size)
                startIndex = computeStartIndex()
            }
        } else {
            sectionId = section.id
            cache = null
        }
    }

    override fun getStudiables(): List<Studiable> {
        return visibleItems.map { it.getItemState().item }
    }

    override fun onAttached() {
        // Passes nulls so that each item refreshes its own state when the section is shown.
        items.forEach { it.updateItem(null, null) }
    }

    private fun computeStartIndex(): Int {
        // Without a cache, or when the cache returns null, paging starts at index 0.
        return cache?.findStartIndex(sectionId, items.map { it.getIdentifier() }) ?: 0
    }

    val visibleItems: List<FavoriteItemViewModel>
        get() {
            if (!pagingEnabled) {
                return items
            }

            if (startIndex != null) {
                val s = startIndex!!
                // A page running past the end of the list continues from its start
                if (s + pageSize <= items.size) {
                    return items.subList(s, items.size).take(pageSize)
                } else {
                    // With 7 items, start 5 and page size 5, the page is items 5 and 6, and
                    // endFirstPage = min(3, 5) = 3 adds items 0 to 2. The min stops the wrap at
                    // the start index: with 3 items, start 1 and page size 5, min(3, 1) = 1 gives
                    // items 1, 2 and 0, so no item appears twice.
                    val endFirstPage = min(s + pageSize - items.size, s)
                    return items.subList(s, items.size).take(pageSize) + items.subList(0, endFirstPage)
                }
            } else {
                return items.take(pageSize)
            }
        }

    val hasProgress: Boolean
        get() = visibleItems.any { it.getFreeUntilText() != null }

    fun updateStartIndex() {
        // With no cache this sets startIndex to null, and visibleItems then shows the first
        // pageSize items.
        startIndex = cache?.nextStartIndex(sectionId, startIndex, items.map { it.getIdentifier() }, pageSize)
    }

    companion object {
        private const val DEFAULT_PAGE_SIZE: Int = 5
    }
}
