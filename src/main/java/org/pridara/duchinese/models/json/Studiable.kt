/*
 * Sealed serializable type for study items with a fixed identifier and mutable flags.
 */
package org.pridara.duchinese.models.json

import kotlinx.serialization.Serializable

@Serializable
sealed interface Studiable {
    val identifier: String
    var isFavorite: Boolean
    var isDownload: Boolean
}
