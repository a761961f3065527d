/*
 * The serialized name is set explicitly, so it does not follow this package.
 */
package app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("org.pridara.duchinese.ui.navigation.Root")
data object Root
