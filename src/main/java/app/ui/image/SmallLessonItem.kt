/*
 * Renders a compact clickable lesson card, 120 dp wide, from a FavoriteItemViewModel. It stacks,
 * from top to bottom, an optional free-until badge, the image, the level, an optional collection
 * title, the title and an optional new badge. All content is read from the view model's getters
 * during composition, and clicks go to the caller's onClick without a ripple.
 */
package app.ui.image

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.study.FavoriteItemViewModel
import app.ui.theme.staticTextStyle
import components.FreeUntilBadge
import components.NewBadge
import components.LevelView
import ui.modifiers.noRippleClickable

@Composable
fun SmallLessonItem(
    viewModel: FavoriteItemViewModel,
    onClick: () -> Unit,
    isFreeText: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val freeUntilText = viewModel.getFreeUntilText()
    Column (
        modifier = modifier
            .width(120.dp)
            .padding(vertical = 8.dp)
            .noRippleClickable(onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With isFreeText the badge is always composed, a null text being passed as an empty
        // string with visible set to false; otherwise a null text composes no badge at all.
        if(isFreeText) {
            FreeUntilBadge(freeUntilText ?: "", Modifier.padding(bottom = 8.dp), visible = freeUntilText != null)
        } else {
            freeUntilText?.let {
                FreeUntilBadge(freeUntilText , Modifier.padding(bottom = 8.dp))
            }
        }
        // The image is fixed at 120 by 90 dp, which matches the column width.
        ItemImage(viewModel.getLogName(), viewModel.getImageUrl(), viewModel.getBadges(), modifier = Modifier.size(width = 120.dp, height = 90.dp))
        val level = viewModel.getLevel()
        LevelView(Modifier.padding(top = 4.dp), level, true)
        viewModel.getCollectionTitle()?.let{
            Text(it, Modifier.padding(top = 4.dp), color = AppTheme.colors.primary, style = AppTheme.typography.subtitle.staticTextStyle())
        }
        // The title is capped at three lines and ends with an ellipsis when it runs longer.
        Text(viewModel.getTitle(), Modifier.padding(top = 4.dp), color = AppTheme.colors.secondary, style = AppTheme.typography.body, textAlign = TextAlign.Start, overflow = TextOverflow.Ellipsis, maxLines = 3)
        if(viewModel.isNew()) {
            NewBadge(modifier = Modifier.padding(top = 3.dp))
        }
    }
}
