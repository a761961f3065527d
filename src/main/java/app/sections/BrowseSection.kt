/*
 * Holds a reader section's browse link data in Compose state, so any UI that reads the URL or
 * subtitle recomposes when setBrowseData replaces it. The section supplies no studiable lessons.
 */
package app.sections

import androidx.compose.runtime.mutableStateOf
import app.viewmodels.SectionItem
import org.pridara.duchinese.models.api.ReaderSection
import org.pridara.duchinese.models.api.SectionData
import org.pridara.duchinese.models.json.Studiable

class BrowseSection(section: ReaderSection) : SectionItem(section) {
    private val browseData = mutableStateOf<SectionData.BrowseData?>(null)

    /**
     * Section data of any other type leaves the state null, so getUrl returns null and subtitle
     * falls back to the parent's value.
     */
    init {
        (section.data as? SectionData.BrowseData)?.let {
            setBrowseData(it)
        }
    }

    override fun getStudiables(): List<Studiable> = emptyList()

    fun getUrl(): String? {
        return getBrowseData()?.url
    }

    fun getBrowseData(): SectionData.BrowseData? {
        return browseData.value
    }

    override val subtitle: String
        get() = getBrowseData()?.listName ?: super.subtitle

    fun setBrowseData(browseData: SectionData.BrowseData?) {
        this.browseData.value = browseData
    }
}
