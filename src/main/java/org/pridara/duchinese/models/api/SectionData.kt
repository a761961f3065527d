/*
 * Models a section payload as a kotlinx.serialization sealed hierarchy, where each subclass's
 * @SerialName is the type discriminator value that selects it when decoding. Item lists use a
 * contextual serializer, so the serializers module used for decoding must register one for Item.
 */
package org.pridara.duchinese.models.api

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import org.pridara.duchinese.models.json.CRCollection

@Serializable
sealed class SectionData {

    /**
     * Every field has a default, so a payload carrying only the discriminator still decodes to an
     * empty list.
     */
    @Serializable
    @SerialName("list")
    data class ListData(
        val items: List<@Contextual Item> = emptyList(),
        val shuffle: Boolean? = null,
        @SerialName("more_url") val moreUrl: String? = null,
        val count: Int? = null,
        val subtitle: String? = null,
    ) : SectionData()

    /**
     * Of the fields here, only category has no default, so a payload without it fails to decode.
     */
    @Serializable
    @SerialName("series")
    data class SeriesData(
        val category: String,
        val items: List<@Contextual Item> = emptyList(),
        @SerialName("image_url") val imageUrl: String? = null,
        val desc: String? = null,
        @SerialName("button_title") val buttonTitle: String? = null,
        @SerialName("button_url") val buttonUrl: String? = null,
        val collection: CRCollection? = null,
    ) : SectionData()

    @Serializable
    @SerialName("topics")
    data class TopicsData(
        val url: String,
        val topics: List<Topic>,
    ) : SectionData() {
        @Serializable
        data class Topic(
            val id: String,
            val name: String,
            val count: Int,
        )
    }

    @Serializable
    @SerialName("browse")
    data class BrowseData(
        val url: String,
        @SerialName("list_name") val listName: String,
    ) : SectionData()

    @Serializable
    @SerialName("unknown")
    data class UnknownData(
        val rawJson: JsonObject,
    ) : SectionData()
}
