/*
 * Top-level reply for the sections request, carrying the subscription flag and the decoded
 * sections.
 */
package org.pridara.duchinese.models.api

import app.net.ResponseFormat
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class SectionResponse(
    @SerialName("is_subscribed") val isSubscribed: Boolean,
    val sections: List<ReaderSection>
) : ResponseFormat() {
    // Format version of this response
    @Transient
    override val formatVersion: String = "6"
}
