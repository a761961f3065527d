/*
 * Renders lesson reading progress from a LessonProgressViewModel in two layouts. One is a compact
 * row with a small bar and a count. The other is a column with the level badge and count above a
 * full-size bar. Both pass started and startProgress to ProgressBarView as animate and startValue.
 * The compact form emits nothing until at least one lesson has been read.
 */
package components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.compose.DialogSize
import app.compose.ProgressBarView
import app.dictionary.views.AppTheme
import app.study.LessonProgressViewModel
import app.ui.theme.staticTextStyle

@Composable
fun LessonItemProgressBarView(viewModel: LessonProgressViewModel, modifier: Modifier = Modifier, started: Boolean = true, startProgress: Float? = null) {
    // When lessonsRead is zero or negative, nothing is composed, so no space is taken in the
    // parent.
    if (viewModel.lessonsRead > 0) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the bar all the width the count text leaves over.
            ProgressBarView(
                modifier = Modifier.weight(1f),
                progress = viewModel.progressFraction,
                animate = started,
                startValue = startProgress,
                size = DialogSize.SMALL,
            )

            // The plural comes from appending "s" to itemName, so 3 of 10 with itemName "lesson"
            // shows "3/10 lessons".
            Text(
                "${viewModel.lessonsRead}/${viewModel.lessonCount} ${viewModel.itemName}s",
                style = AppTheme.typography.bodySmall.staticTextStyle(),
                color = AppTheme.colors.secondary,
            )
        }
    }
}

@Composable
fun LessonProgressBarView(viewModel: LessonProgressViewModel, modifier: Modifier = Modifier, started: Boolean = true, startProgress: Float? = null) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The level badge appears only when the view model has a non-null level.
            viewModel.level?.let { LevelView(level = it) }

            // The weighted spacer pushes the count text to the right edge of the row.
            Spacer(Modifier.weight(1f))

            // Unlike the compact row, this label uses bodySmall as is, without staticTextStyle.
            Text(
                "${viewModel.lessonsRead}/${viewModel.lessonCount} ${viewModel.itemName}s read",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.secondary,
            )
        }

        ProgressBarView(
            progress = viewModel.progressFraction,
            animate = started,
            startValue = startProgress,
        )
    }
}
