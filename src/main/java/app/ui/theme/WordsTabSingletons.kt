/*
 * Holds three composable lambdas, stored as object properties, for the words tab and its hints.
 * One shows the tab itself with a fresh view model and no-op callbacks. The other two are hint
 * cards that share one layout: a bold title and an instruction, left-aligned, then a centered
 * group with the card buttons and a three-word sample sentence whose middle word is highlighted.
 * The release flag picks which of two sample sentences they show.
 */
package app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.resources.ReleaseFlags
import app.ui.text.emphasized

object WordsTabSingletons {
    /**
     * Renders the real WordsTabView with empty callbacks, so switching to discover and badge
     * updates do nothing. `remember` keeps one view model, built from new stats and goal objects,
     * across recompositions of this lambda.
     */
    val tabSetupContent: @Composable () -> Unit = {
        WordsTabView(
            switchToDiscover = {},
            updateBadge = {},
            viewModel = remember { app.study.WordsTabViewModel(app.reader.study.WordProgressStats(), app.reader.study.DailyGoal()) }
        )
    }

    /**
     * Hint card for opening the word menu by pressing and holding a word.
     */
    val openMenuHintContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(8.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.small),
            horizontalAlignment = Alignment.Start
        ) {
            // Only the title uses the emphasized body style, which sets it apart from the plain
            // instruction below.
            Text(
                text = "Open menu",
                color = AppTheme.colors.text,
                textAlign = TextAlign.Center,
                style = AppTheme.typography.body.emphasized(),
            )

            Text(
                text = "Click/Tap and hold a word to see the menu",
                color = AppTheme.colors.text,
                textAlign = TextAlign.Center,
                style = AppTheme.typography.body,
            )

            // This inner column centers the buttons and sentence, while the outer column keeps the
            // title and instruction aligned to the start.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.small),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only the success button is enabled here. The save hint enables both, so the two
                // cards differ in this one state.
                CardButtons(successEnabled = true, failureEnabled = false)

                // Sample sentence with the middle word highlighted
                Row {
                    // All three words check the same flag, so together they form one of the two
                    // sample sentences and never mix words from both.
                    Text(
                        text = if (ReleaseFlags.isStable()) "今天" else "いい",
                        color = AppTheme.colors.text,
                        style = AppTheme.typography.body
                    )
                    // Background comes before padding, so the 2dp horizontal padding lies inside
                    // the rounded highlight and pulls the edge away from the word.
                    Text(
                        text = if (ReleaseFlags.isStable()) "天气" else "天気",
                        modifier = Modifier
                            .background(
                                color = AppTheme.colors.surface,
                                shape = RoundedCornerShape(6.dp)
                            )
                            .padding(horizontal = 2.dp),
                        color = AppTheme.colors.text,
                        style = AppTheme.typography.body
                    )
                    Text(
                        text = if (ReleaseFlags.isStable()) "很好" else "です",
                        color = AppTheme.colors.text,
                        style = AppTheme.typography.body
                    )
                }
            }
        }
    }

    /**
     * Hint card for saving a word by sliding to the save button while holding. It repeats the
     * open-menu layout with different text and button states.
     */
    val saveWordHintContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(8.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.small),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Save a word",
                color = AppTheme.colors.text,
                textAlign = TextAlign.Center,
                style = AppTheme.typography.body.emphasized(),
            )

            Text(
                text = "While holding, navigate to the \"save\" button and release your hold",
                color = AppTheme.colors.text,
                textAlign = TextAlign.Center,
                style = AppTheme.typography.body,
            )

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.small),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Both buttons are enabled, unlike the open-menu card.
                CardButtons(successEnabled = true, failureEnabled = true)

                // Sample sentence with the middle word highlighted
                Row {
                    // This sentence copies the one in the open-menu card, so a change to either
                    // must be made in both.
                    Text(
                        text = if (ReleaseFlags.isStable()) "今天" else "いい",
                        color = AppTheme.colors.text,
                        style = AppTheme.typography.body
                    )
                    Text(
                        text = if (ReleaseFlags.isStable()) "天气" else "天気",
                        modifier = Modifier
                            .background(
                                color = AppTheme.colors.surface,
                                shape = RoundedCornerShape(6.dp)
                            )
                            .padding(horizontal = 2.dp),
                        color = AppTheme.colors.text,
                        style = AppTheme.typography.body
                    )
                    Text(
                        text = if (ReleaseFlags.isStable()) "很好" else "です",
                        color = AppTheme.colors.text,
                        style = AppTheme.typography.body
                    )
                }
            }
        }
    }
}
