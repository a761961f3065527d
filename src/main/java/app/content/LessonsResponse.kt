/*
 * Serializable lesson list payload whose serial name is fixed to a full string, so moving the
 * class keeps its encoded form.
 */
package app.content

import app.net.ResponseFormat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import org.pridara.duchinese.models.json.ListDocument

@Serializable
@SerialName("org.pridara.duchinese.services.content.LessonsResponse")
data class LessonsResponse(
    val lessons: List<ListDocument>,
    override val formatVersion: String = "1"
) : ResponseFormat()
