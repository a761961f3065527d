/*
 * Serializable navigation route naming an item by its id and item type.
 */
package org.pridara.duchinese.ui.navigation

import kotlinx.serialization.Serializable
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.json.CRCollection

@Serializable
data class ItemRoute(
    val itemModelId: String,
    val type: ItemModel.ItemType,
    val collectionType: CRCollection.Type? = null,
)
