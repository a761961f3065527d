/*
 * Groups the bookmarked, marked-read and downloaded list routes as one closed, serializable Route
 * subtype.
 */
package org.pridara.duchinese.navigation

import kotlinx.serialization.Serializable

@Serializable
sealed class LocalListRoute : Route() {
    @Serializable
    data object Bookmarked : LocalListRoute()

    @Serializable
    data object MarkedRead : LocalListRoute()

    @Serializable
    data object Downloaded : LocalListRoute()
}
