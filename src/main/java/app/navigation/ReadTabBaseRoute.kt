/*
 * Declares the read tab's base route as a serializable TopRoute data object.
 */
package app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("org.pridara.duchinese.ui.navigation.ReadTabBaseRoute")
data object ReadTabBaseRoute : TopRoute()
