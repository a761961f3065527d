/*
 * Serializable navigation destination whose only argument is a single core word.
 */
package org.pridara.duchinese.ui.navigation.tabs

import kotlinx.serialization.Serializable
import org.pridara.duchinese.models.CoreWord

@Serializable
data class FlashcardDictionaryRoute(
    val coreWord: CoreWord,
)
