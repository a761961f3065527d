package app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Top-level routes for the application.
 */
@Serializable
@SerialName("org.pridara.duchinese.ui.navigation.TopRoute")
sealed class TopRoute
