/*
 * Holds composable lambdas for the weekly goal setup dialog in one object, so each lambda is built
 * once and the same instance is returned on every read. The title lambda draws a 24 dp icon tinted
 * with the theme text color. The others call WeeklyGoalSetupDialog with fixed arguments and no-op
 * callbacks, in two argument sets.
 */
package app.ui.goals

import org.pridara.duchinese.R
import a0.b_2
import androidx.compose.foundation.layout.X_2
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.weekly.WeeklyGoal

/** Lambda singletons for the Weekly Goal settings dialog. */
internal object WeeklyGoalSetupSingletons {
  /**
   * stringResource and AppTheme.colors are read inside the lambda, so they resolve in the caller's
   * composition and not when the object is initialised.
   */
  val titleContent =
    @Composable {
      Icon(
        imageVector = b_2.a(Icons.Default),
        contentDescription = stringResource(R.string.dialog_weekly_goal_title),
        modifier = X_2.o(Modifier, 24.dp),
        tint = AppTheme.colors.text,
      )
    }

  val buttonsContent =
    @Composable {
      // Leaves goal at its default and passes null for onRemove, whereas selectorContent and
      // confirmContent pass a goal and a non-null onRemove.
      WeeklyGoalSetupDialog(
        true,
        false,
        onDifficultyChange = {},
        onCurrentWeekChange = {},
        onRemove = null,
      )
    }

  val selectorContent =
    @Composable {
      WeeklyGoalSetupDialog(
        true,
        true,
        goal = WeeklyGoal(targetSolves = 3, currentWeekSolves = 1, solveDifficulty = 6),
        onDifficultyChange = {},
        onCurrentWeekChange = {},
        onRemove = {},
      )
    }

  val footerContent =
    @Composable {
      WeeklyGoalSetupDialog(
        true,
        false,
        onDifficultyChange = {},
        onCurrentWeekChange = {},
        onRemove = null,
      )
    }

  val confirmContent =
    @Composable {
      WeeklyGoalSetupDialog(
        true,
        true,
        goal = WeeklyGoal(targetSolves = 3, currentWeekSolves = 1, solveDifficulty = 6),
        onDifficultyChange = {},
        onCurrentWeekChange = {},
        onRemove = {},
      )
    }
}
