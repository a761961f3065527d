/*
 * Draws a lesson list's filter header from a FilterViewModel: a horizontally scrolling row of
 * level chips, then a row with the result count, a "Hide read" label and a switch. The filter
 * values shown are read from the view model on each composition through getFilters,
 * getDisplayResultCount and getHideReadLessons, and every change goes back through it. A chip tap
 * calls selectLevel or deselectLevel. The switch calls setHideReadLessons and then applyFilters,
 * in that order, so the filter runs with the new flag already set.
 */
package ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.study.FilterViewModel

/**
 * The filter header of a lesson list: one chip per level (a check shows on the selected ones, and
 * a tap selects or deselects and applies), the "hide read" switch and the result count.
 */
@Composable
fun FilterView(filterState: FilterViewModel, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    Column(modifier = modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Padding comes after horizontalScroll, so it belongs to the scrolled content. The first
        // and last chips therefore keep the side inset while the row scrolls.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = AppTheme.dimens.horizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Chips follow the order of getFilters. Each filter's isSelected picks the highlight
            // or plain colours for both fill and border, and decides whether a tap selects or
            // deselects its level.
            filterState.getFilters().forEach { filter ->
                Surface(
                    onClick = {
                        if (filter.isSelected) filterState.deselectLevel(filter.level) else filterState.selectLevel(filter.level)
                    },
                    shape = RoundedCornerShape(AppTheme.dimens.cornerRadius),
                    color = if (filter.isSelected) colors.highlightBackground else colors.surface,
                    border = BorderStroke(1.dp, if (filter.isSelected) colors.highlightBorder else colors.border)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // AnimatedVisibility animates the check icon in and out as the selection
                        // changes, instead of swapping it at once; the icon's content comes from
                        // FilterViewSingletons.filterIcon.
                        AnimatedVisibility(visible = filter.isSelected, content = FilterViewSingletons.filterIcon)
                        Text(filter.level.title, color = colors.text, style = AppTheme.typography.subheadline)
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppTheme.dimens.horizontalPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the count all the width left over, which pushes the label and
            // switch to the end of the row.
            Text(filterState.getDisplayResultCount(), modifier = Modifier.weight(1f), color = colors.secondaryText, style = AppTheme.typography.footnote)
            Text("Hide read", color = colors.text, style = AppTheme.typography.subheadline)
            // checked is read from the view model, so the switch's position follows what
            // setHideReadLessons stored, not the tap itself.
            Switch(
                checked = filterState.getHideReadLessons(),
                onCheckedChange = {
                    filterState.setHideReadLessons(it)
                    filterState.applyFilters()
                },
                modifier = Modifier.padding(start = 8.dp),
                colors = SwitchDefaults.colors(checkedTrackColor = colors.primary)
            )
        }
    }
}
