/*
 * Serializable navigation route passing a practice mode and session word count to the flashcards
 * screen.
 */
package org.pridara.duchinese.ui.navigation

import kotlinx.serialization.Serializable
import org.pridara.duchinese.services.PracticeMode

@Serializable
data class FlashcardsRoute(
    val practiceMode: PracticeMode,
    val sessionWordCount: Int,
)
