/*
 * Holds composable lambdas for the weekly goal card in one object, each built once and reused on
 * every read. Apart from the title text, every lambda renders WeeklyGoalTracker with a fixed
 * WeeklyGoal and either a no-op or a null difficulty callback.
 */
package app.ui.goals

import org.pridara.duchinese.R
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.dictionary.views.AppTheme
import app.weekly.WeeklyGoal

/** Lambda singletons for the Weekly Goal card. */
internal object WeeklyGoalTrackerSingletons {
  val trackerTitleContent =
    @Composable {
      // maxLines = 1 keeps the title to a single line, whatever the length of the translated
      // string.
      Text(
        text = stringResource(R.string.weekly_goal_title),
        color = AppTheme.colors.onSurface,
        maxLines = 1,
        style = AppTheme.typography.body,
      )
    }

  val progressContent =
    @Composable {
      // 1 of 3 solves done this week with difficulty 6, so the tracker gets a partly met goal.
      WeeklyGoalTracker(
        goal = WeeklyGoal(targetSolves = 3, currentWeekSolves = 1, solveDifficulty = 6),
        onSolvedDifficultyChange = {},
      )
    }

  val stepContent =
    @Composable {
      WeeklyGoalTracker(
        goal = WeeklyGoal(targetSolves = 3, currentWeekSolves = 1, solveDifficulty = 6),
        onSolvedDifficultyChange = {},
      )
    }

  val goalContent =
    @Composable {
      WeeklyGoalTracker(
        goal = WeeklyGoal(targetSolves = 3, currentWeekSolves = 1, solveDifficulty = 6),
        onSolvedDifficultyChange = {},
      )
    }

  val countContent =
    @Composable {
      // Here currentWeekSolves equals targetSolves (3 of 3) and difficulty is 0, unlike the 1-of-3
      // goals above.
      WeeklyGoalTracker(
        goal = WeeklyGoal(targetSolves = 3, currentWeekSolves = 3, solveDifficulty = 0),
        onSolvedDifficultyChange = {},
      )
    }

  val resetContent =
    @Composable {
      WeeklyGoalTracker(
        goal = WeeklyGoal(targetSolves = 3, currentWeekSolves = 3, solveDifficulty = 0),
        onSolvedDifficultyChange = {},
      )
    }

  val previewContent =
    @Composable {
      // The only lambda in this object that passes null instead of a no-op for
      // onSolvedDifficultyChange.
      WeeklyGoalTracker(
        goal = WeeklyGoal(targetSolves = 3, currentWeekSolves = 1, solveDifficulty = 6),
        onSolvedDifficultyChange = null,
      )
    }
}
