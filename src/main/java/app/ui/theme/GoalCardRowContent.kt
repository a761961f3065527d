/*
 * Renders the goal card's central content; reading viewModelState.value during composition makes
 * it recompose whenever a new view model is assigned to the state.
 */
package app.ui.theme

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import app.dictionary.views.AppTheme
import app.study.WordsTabViewModel

/** Shows the flashcards progress, or otherwise a title and subtitle. */
class GoalCardRowContent(
    private val viewModelState: MutableState<WordsTabViewModel>,
) {
    @Composable
    fun composeGoalContent() {
        val vm = viewModelState.value
        // When progress is hidden, a centred column stacks the goal label in title style above the
        // empty-state title in body style, both in the theme text colour.
        if (vm.shouldShowProgress) {
            textFlashcardsProgress(
                studied = vm.learnedText,
                goal = vm.targetCountText,
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = vm.goalLabel,
                    color = AppTheme.colors.text,
                    style = AppTheme.typography.title,
                )
                Text(
                    text = vm.emptyStateTitle,
                    color = AppTheme.colors.text,
                    style = AppTheme.typography.body,
                )
            }
        }
    }
}
