/*
 * Draws a row of equal-width lesson tabs from visibleTabs, reporting taps through onTabSelected.
 * Tabs in highlightedTabs get a dot. Neighbours of the selected tab round the corner facing it, so
 * the transparent selected tab appears to merge with what lies below.
 */
package app.lesson.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dictionary.views.AppTheme
import app.resources.ReleaseFlags

@Composable
internal fun LessonTabBar(
    selectedTab: LessonTab,
    onTabSelected: (LessonTab) -> Unit,
    modifier: Modifier = Modifier,
    highlightedTabs: Set<LessonTab> = emptySet(),
) {
    Row(
        modifier = modifier
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // visibleTabs is re-read on each pass, so the beta flag decides which tabs appear and
        // their indices.
        for ((index, tab) in visibleTabs().withIndex()) {
            val isSelected = tab == selectedTab
            // If selectedTab is not visible, indexOf gives -1 and the first tab then matches
            // selectedIndex + 1 and rounds its bottom-start corner. With selectedIndex 1, tab 0
            // rounds bottomEnd and tab 2 rounds bottomStart.
            val selectedIndex = visibleTabs().indexOf(selectedTab)
            // Tabs next to the selected one round the bottom corner that faces it
            val shape = if (index == selectedIndex + 1) {
                RoundedCornerShape(bottomStart = 10.dp)
            } else if (index == selectedIndex - 1) {
                RoundedCornerShape(bottomEnd = 10.dp)
            } else {
                RoundedCornerShape(0.dp)
            }
            // A 1dp gap goes only between tabs, never before the first.
            if (index > 0) {
                Spacer(
                    modifier = Modifier
                        .width(1.dp),
                )
            }
            // weight(1f) splits the row width evenly. The unselected fill uses the shape, so the
            // rounded corners show there.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(
                        if (isSelected) Color.Transparent else AppTheme.colors.tabBar.background,
                        shape,
                    )
                    .clickable { onTabSelected(tab) }
                    .padding(horizontal = 8.dp, vertical = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(tab.titleRes),
                    color = AppTheme.colors.tabBar.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 17.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Dot marker on highlighted tabs
                if (highlightedTabs.contains(tab)) {
                    // Aligned to the top end of the box's padded content area.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(10.dp)
                            .background(AppTheme.colors.primary, CircleShape)
                    )
                }
            }
        }
    }
}

/**
 * Beta builds show only READING and KEYWORDS. Otherwise every entry is shown in declaration order.
 */
private fun visibleTabs(): List<LessonTab> {
    return if (ReleaseFlags.isBeta) {
        listOf(LessonTab.READING, LessonTab.KEYWORDS)
    } else {
        LessonTab.entries
    }
}
