/*
 * Serializable image reference with an optional id and url, both null by default.
 */
package org.pridara.duchinese.models

import kotlinx.serialization.Serializable

@Serializable
data class ItemImageSource(val id: String? = null, val url: String? = null)
