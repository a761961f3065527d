package app.navigation.tabs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The Read tab's start destination inside ReadTabBaseRoute's graph. The fixed serial name keeps
 * the route string stable if this object moves.
 */
@Serializable
@SerialName("org.pridara.duchinese.ui.navigation.tabs.ReadTab")
data object ReadTab
