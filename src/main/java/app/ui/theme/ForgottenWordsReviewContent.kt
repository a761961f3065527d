/*
 * Renders a green bordered Review button whose click opens the flashcards screen in
 * forgotten-words cram mode, passing along the goal from the current view model.
 */
package app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import app.compose.ButtonSize
import app.compose.greenBorderedButton
import app.navigation.navigateToFlashcards
import app.study.WordsTabViewModel
import org.pridara.duchinese.services.PracticeMode

/** Review button that starts a forgotten-words cram practice. */
class ForgottenWordsReviewContent(
    private val navController: NavController,
    private val viewModelState: MutableState<WordsTabViewModel>,
) {
    @Composable
    fun composeReviewButton() {
        greenBorderedButton(
            size = ButtonSize.Normal,
            text = "Review",
            onClick = { startForgottenCramPractice(navController, viewModelState) },
        )
    }

    private fun startForgottenCramPractice(
        navController: NavController,
        viewModelState: MutableState<WordsTabViewModel>,
    ) {
        // The value is read when the click runs, not during composition, so the goal passed is
        // whatever view model the state holds at the moment of the tap.
        navController.navigateToFlashcards(
            PracticeMode.FORGOTTEN_CRAM,
            viewModelState.value.goal,
        )
    }
}
