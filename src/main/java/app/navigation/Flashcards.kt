/*
 * A serializable singleton route whose serialized name is set explicitly by @SerialName.
 */
package app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("org.pridara.duchinese.ui.navigation.Flashcards")
data object Flashcards
