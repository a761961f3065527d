/*
 * Serializable navigation destination whose only argument is a SubpageType value.
 */
package org.pridara.duchinese.navigation

import kotlinx.serialization.Serializable
import org.pridara.duchinese.models.SubpageType

@Serializable
data class SubpageRoute(val type: SubpageType): Route()
