/*
 * Serializable sealed root for navigation destinations, so its subclasses form a closed set.
 */
package org.pridara.duchinese.navigation

import kotlinx.serialization.Serializable

@Serializable
sealed class Route
