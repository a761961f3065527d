/*
 * Builds a series section. It makes an item view model for each series entry and gives each one
 * the full list of entry lessons as its parent documents. When the series has a collection, it
 * also makes an ItemModel for it. The series data stays in Compose state, and the getters derive
 * labels, button visibility and display text from it, falling back to defaults when the data is
 * null.
 */
package app.sections

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.content2.Source
import app.study.FavoriteItemViewModel
import app.viewmodels.SectionItem
import org.pridara.duchinese.models.CRSection
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.api.ReaderSection
import org.pridara.duchinese.models.api.SectionData
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.Studiable

class SeriesSection(section: ReaderSection) : SectionItem(section) {
    var items by mutableStateOf(listOf<FavoriteItemViewModel>())
    var data by mutableStateOf<SectionData.SeriesData?>(null)
    val model: ItemModel?
    private val sectionId = "SeriesSection_" + section.id

    init {
        val seriesData = section.data as? SectionData.SeriesData
        if (seriesData != null) {
            data = seriesData
            // Entries without a listDocument are left out of the parent list, but they still get
            // an item view model below.
            val lessons = data?.items?.mapNotNull { it.listDocument }?.let { ArrayList(it) } ?: ArrayList()
            val source = Source.forSectionList(section.id)
            // Every entry receives the parent list before distinctBy keeps only the first view
            // model for each identifier.
            val items = seriesData.items.map { item ->
                FavoriteItemViewModel(item.document, section.toCrSection(), data?.collection, false, source).apply {
                    setParentDocuments(lessons)
                }
            }.distinctBy { it.getIdentifier() }

            this.items = items

            var model: ItemModel? = null
            if (seriesData.collection != null) {
                model =
                    ItemModel(
                        seriesData.collection,
                        ItemModel.ItemType.COLLECTION,
                        seriesData.collection.type,
                        source = source,
                    ).apply {
                        // This section holds every entry's document, including duplicates that
                        // distinctBy dropped from items.
                        this.section = (CRSection("Collection Section", ArrayList(seriesData.items.map { it.document })))
                    }
            }
            this.model = model
        } else {
            model = null
        }
    }

    override fun getStudiables(): List<Studiable> {
        return items.map { it.getItemState().item }
    }

    override fun onAttached() {
        items.forEach { it.updateItem(null, null) }
    }

    val buttonTitle: String?
        get() = data?.buttonTitle

    val openLabel: String
        get() = when (data?.collection?.type) {
            CRCollection.Type.COURSE -> "Open Course"
            CRCollection.Type.STORY -> "Open Story"
            else -> "Open Collection"
        }

    val category: String
        get() = data?.category ?: ""

    val hasModel: Boolean
        get() = model != null

    /**
     * The button shows only when both its URL and its title are present.
     */
    val hasButton: Boolean
        get() = data?.buttonUrl != null && data?.buttonTitle != null

    val description: String?
        get() = data?.desc

    val imageUrl: String?
        get() = data?.imageUrl
}
