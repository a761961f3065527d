/*
 * Models one reader section and flattens its items into a CRSection of studiable documents for the
 * rest of the app.
 */
package org.pridara.duchinese.models.api

import api.models.SectionType
import kotlinx.serialization.Serializable
import org.pridara.duchinese.models.CRSection
import org.pridara.duchinese.models.json.Studiable

@Serializable(with = ReaderSectionSerializer::class)
data class ReaderSection(
    val name: String,
    val id: String,
    val type: SectionType,
    val data: SectionData,
) {
    fun toCrSection(): CRSection {
        // Only list and series data carry items. Any other data kind produces a section with no
        // items.
        val items = when (data) {
            is SectionData.ListData -> data.items
            is SectionData.SeriesData -> data.items
            else -> emptyList()
        }
        val documents = mutableListOf<Studiable>()
        for (item in items) {
            // A lesson contributes its document and a collection contributes its collection.
            // Unknown items and null payloads are skipped, so order is kept but the count can
            // shrink, for example from 3 items with one unknown to 2.
            val document = when (item.itemType) {
                Item.ItemType.LESSON -> item.document
                Item.ItemType.COLLECTION -> item.collection
                Item.ItemType.UNKNOWN -> null
            }
            if (document != null) {
                documents.add(document)
            }
        }
        
        return CRSection(
            name = name,
            items = ArrayList(documents)
        )
    }
}
