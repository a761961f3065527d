/*
 * Gathers the lesson documents from a section response, which are used to mark lessons after each
 * fetch.
 */
package app.viewmodels

import org.pridara.duchinese.models.api.Item
import org.pridara.duchinese.models.api.SectionData
import org.pridara.duchinese.models.api.SectionResponse
import org.pridara.duchinese.models.json.ListDocument

/**
 * List and series data both keep only LESSON items that have a list document. Other section data
 * adds nothing.
 */
fun SectionResponse.extractLessonDocuments(): List<ListDocument> =
    sections.flatMap { section ->
        when (val data = section.data) {
            is SectionData.ListData -> data.items
                .filter { item -> item.itemType == Item.ItemType.LESSON }
                .mapNotNull { item -> item.listDocument }

            is SectionData.SeriesData -> data.items
                .filter { item -> item.itemType == Item.ItemType.LESSON }
                .mapNotNull { item -> item.listDocument }

            else -> emptyList()
        }
    }
