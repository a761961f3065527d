/*
 * A singleton TopRoute subtype, serialized under a fixed explicit name.
 */
package app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("org.pridara.duchinese.ui.navigation.FlashcardsTabBaseRoute")
data object FlashcardsTabBaseRoute : TopRoute()
