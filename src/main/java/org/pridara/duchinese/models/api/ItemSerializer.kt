/*
 * Chooses the concrete Item serializer from each JSON object's item_type field. This lets one list
 * mix lessons, collections and unrecognised items, and an unrecognised entry degrades to
 * UnknownItem instead of failing the whole decode.
 */
package org.pridara.duchinese.models.api

import android.util.Log
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ItemSerializer : JsonContentPolymorphicSerializer<Item>(Item::class) {
    override fun selectDeserializer(element: JsonElement): KSerializer<out Item> {
        // Match item_type case-insensitively
        val itemType = element.jsonObject["item_type"]?.jsonPrimitive?.content
        val typeString = itemType?.lowercase()
        
        return when (typeString) {
            "lesson" -> Item.ListDocumentItem.serializer()
            "collection" -> Item.CollectionItem.serializer()
            else -> {
                // The JSON is cut to 200 characters, so a large item cannot flood the log.
                Log.w("ItemSerializer", "Unknown item_type: $itemType, using UnknownItem. JSON: ${element.toString().take(200)}...")
                Item.UnknownItem.serializer()
            }
        }
    }
}
