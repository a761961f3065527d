/*
 * Renders a bordered card that summarises progress toward a weekly goal, read entirely from the
 * given WeeklyGoal: its target count, progress count, days left and whether it is reached. One
 * reached check picks the card's colors and icons, so the whole card switches together between its
 * normal and reached looks. A header row shows the goal as a heading and, only when a click
 * handler is passed, an Edit button. Below it, a wrapping row holds a proportional progress bar
 * with a count label, and a status that is either a reached badge or the remaining days.
 */
package app.ui.goals

import org.pridara.duchinese.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.compose.ButtonSize
import app.compose.regularButton
import app.dictionary.views.AppTheme
import app.weekly.WeeklyGoal

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WeeklyGoalTracker(
    goal: WeeklyGoal,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    // Computed once so that the background, border, accent and header icon choices below always
    // agree on the same state.
    val goalReached = goal.isGoalReached()
    val background = if (goalReached) {
        AppTheme.colors.goalTracker.reachedBackground
    } else {
        AppTheme.colors.goalTracker.background
    }
    val border = if (goalReached) {
        AppTheme.colors.goalTracker.reachedBorder
    } else {
        AppTheme.colors.goalTracker.border
    }
    // When the goal is not reached, the header icon is tinted with the app-wide accent instead of
    // a tracker-specific color.
    val accent = if (goalReached) {
        AppTheme.colors.goalTracker.reachedIcon
    } else {
        AppTheme.colors.accent
    }
    val primary = AppTheme.colors.goalTracker.title
    val secondary = AppTheme.colors.goalTracker.label
    val iconId = if (goalReached) R.drawable.logo_color_tiny else R.drawable.ic_cross_mark

    Column(
        modifier = modifier
            .background(color = background, shape = RoundedCornerShape(AppTheme.dimens.cornerRadius))
            .border(width = 1.dp, color = border, shape = RoundedCornerShape(AppTheme.dimens.cornerRadius))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Decorative only, so it has no content description; the heading text next to it
            // carries the meaning.
            Image(
                painter = painterResource(iconId),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                colorFilter = ColorFilter.tint(accent)
            )
            // The unit word is chosen by the target, so a goal of 1 reads with "day" and a goal of
            // 3 with "days". Weight(1f) lets the heading take the space the button leaves,
            // wrapping to two lines and then ellipsizing.
            Text(
                stringResource(
                    R.string.weekly_goal_label,
                    goal.goal,
                    stringResource(
                        if (goal.goal == 1) R.string.day else R.string.days
                    )
                ),
                modifier = Modifier.weight(1f),
                color = primary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = AppTheme.typography.heading
            )
            // With a null handler the card is display-only and the header row holds just the icon
            // and heading.
            if (onClick != null) {
                regularButton(
                    size = ButtonSize.Small,
                    backgroundColor = AppTheme.colors.buttonBackground,
                    borderColor = AppTheme.colors.buttonBorder,
                    contentColor = AppTheme.colors.buttonContent,
                    outlined = true,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    content = { Text(stringResource(R.string.edit)) },
                    onClick = onClick
                )
            }
        }

        // FlowRow lets the status move to its own line when the bar, with its 120.dp minimum, and
        // the status no longer fit side by side on narrow screens.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Weight(1f) makes the bar and its count take whatever width the status leaves on the
            // line.
            Row(
                Modifier.weight(1f).align(Alignment.CenterVertically),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Progress track, sized to the label's text height
                Box(
                    Modifier
                        .weight(1f)
                        .widthIn(min = 120.dp)
                        .height(with(LocalDensity.current) { 13.sp.toDp() })
                        .clip(RoundedCornerShape(AppTheme.dimens.cornerRadius))
                        .background(color = AppTheme.colors.goalTracker.progressTrack)
                ) {
                    // The fill width is progress divided by goal, clamped to 0..1: progress 3 of
                    // goal 5 fills 60% of the track, and progress 7 of goal 5 is clamped to a full
                    // bar instead of overflowing it. The height is converted from sp, so the track
                    // grows with the user's font scale.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(
                                (goal.progress.toFloat() / goal.goal.toFloat()).coerceIn(0f, 1f)
                            )
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(AppTheme.dimens.cornerRadius))
                            .background(
                                Brush.horizontalGradient(
                                    0f to AppTheme.colors.goalTracker.progressStart,
                                    0.5f to AppTheme.colors.goalTracker.progressEnd
                                )
                            )
                    )
                }
                // Fills the template with progress first, then the goal, then the unit word, for
                // example 3 and 5.
                Text(
                    stringResource(
                        R.string.completed_x_of_y_lessons_label,
                        goal.progress, goal.goal,
                        stringResource(R.string.days)
                    ),
                    modifier = Modifier.padding(start = 8.dp, end = 16.dp),
                    color = secondary,
                    style = AppTheme.typography.body
                )
            }
            // Vertically centered so that, when the status stays on the bar's line, it lines up
            // with the bar and its label.
            Row(
                Modifier.align(Alignment.CenterVertically),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Reached shows the logo badge again in the reached tint; otherwise the card
                // counts down the days left.
                if (goalReached) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(R.drawable.logo_color_tiny),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            colorFilter = ColorFilter.tint(AppTheme.colors.goalTracker.reachedIcon)
                        )
                        Text(
                            stringResource(R.string.weekly_goal_reached_label),
                            color = secondary,
                            style = AppTheme.typography.body
                        )
                    }
                } else {
                    // The unit word follows daysLeft, so 1 remaining day reads with "day" and 0 or
                    // 2 reads with "days".
                    Text(
                        stringResource(
                            R.string.x_days_remaining_label, goal.daysLeft, stringResource(
                                if (goal.daysLeft == 1) R.string.day else R.string.days
                            )
                        ),
                        color = secondary, style = AppTheme.typography.body
                    )
                }
            }
        }
    }
}
