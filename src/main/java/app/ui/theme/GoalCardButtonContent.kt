/*
 * Renders the study button and picks its style from the view model state; both styles share the
 * same text and click handler.
 */
package app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.compose.ButtonSize
import app.compose.actionButton
import app.compose.greenBorderedButton
import app.study.WordsTabViewModel

class GoalCardButtonContent(
    private val text: String,
    private val onClick: () -> Unit,
    private val viewModelState: MutableState<WordsTabViewModel>,
) {
    @Composable
    fun composeStudyButton() {
        val vm = viewModelState.value
        // Once the goal is achieved with due items, the button switches to the green bordered
        // style; only the action button carries the words:study test tag.
        if (vm.isGoalAchievedWithDue) {
            greenBorderedButton(
                size = ButtonSize.Normal,
                text = text,
                onClick = onClick,
            )
        } else {
            actionButton(
                text = text,
                testTag = "words:study",
                onClick = onClick,
            )
        }
    }
}
