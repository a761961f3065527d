/*
 * Lists the four section kinds, each read and written as the lowercase name in its SerialName.
 */
package api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("org.pridara.duchinese.models.api.SectionType")
enum class SectionType {

    @SerialName("list")
    LIST,

    @SerialName("series")
    SERIES,

    @SerialName("topics")
    TOPICS,

    @SerialName("browse")
    BROWSE

}
