/*
 * Shows a centered card with a title and message, stacked 16dp apart, and a full-width vote button
 * below them. The caller supplies the button's click handler and a visibility flag. Only the
 * button reacts to that flag by animating in or out; the card and both texts always stay on
 * screen.
 */
package app.lesson.details

import org.pridara.duchinese.R
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.compose.SizeMode
import app.compose.primaryButton
import app.dictionary.views.AppTheme

@Composable
fun KeywordsEmptyState(
  onVoteClick: () -> Unit,
  modifier: Modifier = Modifier,
  visible: Boolean = true,
) {
  // The caller's modifier comes first in the chain, so any size or padding it sets applies outside
  // this 24dp margin that keeps the card off the edges.
  Box(
    modifier =
      modifier
        .fillMaxWidth()
        .padding(horizontal = 24.dp, vertical = 24.dp),
    contentAlignment = Alignment.Center,
  ) {
    // wrapContentHeight lets the card take the height of its text and button rather than fill the
    // Box, so the card's height changes when the button hides.
    Surface(
      modifier =
        Modifier
          .fillMaxWidth()
          .wrapContentHeight(),
      shape = RoundedCornerShape(10.dp),
      color = AppTheme.colors.card,
      border = BorderStroke(5.dp, AppTheme.colors.border),
    ) {
      Column(
        modifier =
          Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // Only the title and message sit in this column. The button lies outside it, so the gap
        // above the button comes from its own 24dp top padding, not from the 16dp spacing.
        Column(
          modifier = Modifier.fillMaxWidth(),
          verticalArrangement = Arrangement.spacedBy(16.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Text(
            text = stringResource(R.string.empty_state_title),
            color = AppTheme.colors.text,
            style =
              AppTheme.typography.headline.copy(
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
              ),
          )

          Text(
            text = stringResource(R.string.empty_state_message),
            color = AppTheme.colors.text,
            style =
              AppTheme.typography.body.copy(
                fontSize = 18.sp,
                letterSpacing = 0.7.sp,
                lineHeight = 25.sp,
              ),
          )
        }

        // The button's top padding sits inside the animated block, so it collapses with the button
        // when visible becomes false.
        AnimatedVisibility(visible = visible) {
          primaryButton(
            modifier = Modifier.padding(top = 24.dp),
            text = stringResource(R.string.vote_on_keywords),
            icon = R.drawable.ic_vote,
            enabled = true,
            sizeMode = SizeMode.STRETCH,
            contentPadding = PaddingValues(vertical = 16.dp),
            onClick = onVoteClick,
          )
        }
      }
    }
  }
}
