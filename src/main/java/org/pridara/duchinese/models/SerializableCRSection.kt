/*
 * Wraps a single private JSON string in a kotlinx-serializable data class.
 */
package org.pridara.duchinese.models

import kotlinx.serialization.Serializable

@Serializable
data class SerializableCRSection(
    private val serializedJson: String
) {
    companion object {
    }
}
