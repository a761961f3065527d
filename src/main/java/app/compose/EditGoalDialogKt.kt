/*
 * Shows a modal dialog where the user picks a daily study goal on a ten-stop slider and reports
 * the choice through onGoalChanged. The incoming goal is divided by ten into local slider state, a
 * derived label mirrors that state, and Save multiplies it back by ten, turning the top stop into
 * 999. The caller owns the show flag: dismissing, the close icon and Save all clear it, and only
 * Save calls onGoalChanged, so other exits drop any slider change.
 */
package app.compose

import org.pridara.duchinese.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.dictionary.views.AppTheme
import app.resources.ReleaseFlags
import kotlin.math.roundToInt
import org.pridara.duchinese.ui.views.guide.GuideArticleActivity

@Composable
fun EditGoalDialog(show: MutableState<Boolean>, goal: Int, onGoalChanged: (Int) -> Unit) {
    // Captured here because the guide link's click handler runs outside composition and needs a
    // Context to start the activity.
    val context = LocalContext.current
    val description = stringResource(id = R.string.fragment_reading_feed_goal_description)
    // Having no keys, this state is seeded from goal only on first composition. A later change to
    // goal is ignored while the dialog stays composed. A goal of 35 seeds 3.5f, which is not a
    // slider stop.
    val goalValue = remember {
        // 999 stands for "no limit" and maps to the slider's top position
        mutableStateOf(if (goal == 999) 10f else goal.toFloat() / 10)
    }
    // derivedStateOf recomputes the label only when goalValue changes. roundToInt lets an off-stop
    // seed still show a whole number: 3.5f rounds to 4 and shows "40".
    val goalDisplay = remember {
        derivedStateOf {
            // The rounding matches the Save handler, so the label always shows exactly what Save
            // would pass on.
            when (goalValue.value.roundToInt()) {
                10 -> "No Limit"
                else -> "${goalValue.value.roundToInt() * 10}"
            }
        }
    }

    // Tapping outside or pressing back only clears show. onGoalChanged is not called, so the
    // slider position is discarded.
    Dialog(onDismissRequest = { show.value = false }) {
        Card(
            shape = RoundedCornerShape(AppTheme.dimens.cornerRadius),
            backgroundColor = AppTheme.colors.cardBackground,
        ) {
            Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Edit daily study goal",
                        color = AppTheme.colors.textPrimary,
                        style = AppTheme.typography.title,
                    )
                    // The weighted spacer pushes the close button to the right edge of the title
                    // row.
                    Spacer(modifier = Modifier.weight(1f))
                    IconButton(onClick = { show.value = false }) {
                        Icon(Icons.Filled.Close, contentDescription = null)
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    goalDisplay.value,
                    color = AppTheme.colors.textPrimary,
                    style = AppTheme.typography.body,
                )

                Row(
                    horizontalArrangement = Arrangement.Absolute.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Less", color = AppTheme.colors.textPrimary, style = AppTheme.typography.body)
                    // With a range of 1 to 10 and 8 intermediate steps, the slider snaps to ten
                    // stops, 1 through 10. That gives goals of 10 to 90 plus the top no-limit
                    // stop.
                    Slider(
                        value = goalValue.value,
                        onValueChange = { goalValue.value = it },
                        onValueChangeFinished = { },

                        modifier = Modifier.weight(1f).padding(top = 2.dp),
                        valueRange = 1f..10f,
                        steps = 8,

                        colors = SliderDefaults.colors(
                            thumbColor = AppTheme.colors.accent,
                            activeTrackColor = AppTheme.colors.accent,
                            inactiveTrackColor = AppTheme.colors.inactive,
                            activeTickColor = AppTheme.colors.accent,
                            inactiveTickColor = AppTheme.colors.inactive,
                        ),
                    )
                    Text("More", color = AppTheme.colors.textPrimary, style = AppTheme.typography.body)
                }

                Spacer(modifier = Modifier.height(16.dp))

                // The height is capped at 250dp and the content scrolls, so a long description
                // cannot push the Save button out of the card.
                Column(
                    modifier = Modifier.heightIn(max = 250.dp).verticalScroll(
                        rememberScrollState()
                    ),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        description,
                        color = AppTheme.colors.textPrimary,
                        style = AppTheme.typography.caption,
                    )

                    // The guide link is composed only when ReleaseFlags.isStable() returns true.
                    // Otherwise only the description shows.
                    if (ReleaseFlags.isStable()) {
                        Text("How do flashcards work?",
                            modifier = Modifier.padding(vertical = 16.dp).clickable {
                                // Opens the guide article for the "flashcard-system" slug. The
                                // dialog stays open underneath.
                                context.startActivity(GuideArticleActivity.createIntentForSlug(context, "flashcard-system"))
                            },
                            color = AppTheme.colors.link,
                            style = AppTheme.typography.caption,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // onGoalChanged runs before show is cleared, so the caller gets the new goal
                // before the dialog is asked to close.
                actionButton(text = "Save",
                    size = ButtonSize.Normal,
                    onClick = {
                        when (goalValue.value.roundToInt()) {
                            // The top stop saves the 999 no-limit marker. Any other value is
                            // rounded and multiplied by ten, e.g. 4f saves 40.
                            10 -> onGoalChanged(999)
                            else -> onGoalChanged(goalValue.value.roundToInt() * 10)
                        }

                        show.value = false
                    }
                )
            }
        }
    }
}
