/*
 * Pushes a flashcards route built from a practice mode and a session word count onto the
 * controller.
 */
package app.navigation

import androidx.navigation.NavController
import org.pridara.duchinese.services.PracticeMode
import org.pridara.duchinese.ui.navigation.FlashcardsRoute

/**
 * Navigates to a flashcards session.
 */
fun NavController.navigateToFlashcards(
    practiceMode: PracticeMode,
    sessionWordCount: Int
) {
    // The route object itself carries both values to the destination.
    navigate(
        FlashcardsRoute(
            practiceMode = practiceMode,
            sessionWordCount = sessionWordCount
        )
    )
}
