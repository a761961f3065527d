/*
 * Argument-free navigation destination, serialized as a singleton subtype of Route.
 */
package org.pridara.duchinese.navigation

import kotlinx.serialization.Serializable

@Serializable
data object AboutRoute: Route()
