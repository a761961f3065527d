/*
 * An enum of three constants that kotlinx.serialization encodes by name.
 */
package org.pridara.duchinese.models

import kotlinx.serialization.Serializable

@Serializable
enum class SerializableDocumentOpenSettingsType {
    START_TIME,
    SEARCH_TERMS,
    EMPHASIS_RANGE,
}
