/*
 * Search result payload whose items list defaults to empty, reporting formatVersion "6".
 */
package org.pridara.duchinese.models.json.responses

import kotlinx.serialization.Serializable
import app.net.ResponseFormat
import org.pridara.duchinese.models.api.Item

@Serializable
data class SearchResponse(val items: List<Item> = emptyList()) : ResponseFormat() {
    override val formatVersion: String = "6"
}
