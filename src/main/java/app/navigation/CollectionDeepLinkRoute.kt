/*
 * Serializable route naming a collection by id, whose source defaults to DEEP_LINK when none is
 * given.
 */
package app.navigation

import app.content2.Source
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("org.pridara.duchinese.ui.navigation.CollectionDeepLinkRoute")
data class CollectionDeepLinkRoute(
    val collectionId: String,
    val source: Source = Source.DEEP_LINK,
)
