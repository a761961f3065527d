/*
 * Renders one NavigationBarItem per MainTab and marks a tab selected when the current back stack
 * destination lies in its route's hierarchy. Tapping another tab navigates to its route, popping
 * to the graph's start destination with state saved and restored. Tapping the selected tab
 * notifies the view model and, for READ, returns to ReadTab. Content is a RowScope extension, so
 * callers enter the class with with(...) inside a NavigationBar.
 */
package app.homescreen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import app.content2.Analytics
import app.dictionary.views.AppTheme
import app.navigation.ReadTabBaseRoute
import app.navigation.tabs.ReadTab
import app.ui.theme.staticTextStyle
import app.viewmodels.TabBarViewModel

/**
 * Holds the controller, view model and badge state that Content needs.
 */
internal class NavigationBarContent(
    private val navController: NavHostController,
    private val viewModel: TabBarViewModel,
    private val showNewWordsBadge: State<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        // Observing the entry as State recomposes the bar after every navigation, which keeps the
        // highlight current.
        val currentBackStackEntry by navController.currentBackStackEntryAsState()
        val currentDestination = currentBackStackEntry?.destination

        // Hierarchy matching lets a screen nested inside a tab's graph still highlight that tab.
        MainTab.entries.forEach { tab ->
            val isSelected = currentDestination?.isRouteInHierarchy(tab.route::class) == true

            NavigationBarItem(
                selected = isSelected,
                onClick = {
                    if (isSelected) {
                        // Reselecting a tab is reported to the view model; only READ also
                        // navigates, and other tabs stay on their current screen.
                        viewModel.selectTab(tab)
                        if (tab == MainTab.READ) {
                            navController.navigate(ReadTab) {
                                // This keeps ReadTabBaseRoute and clears everything above it,
                                // while launchSingleTop prevents a second ReadTab copy from being
                                // stacked on top.
                                popUpTo(ReadTabBaseRoute) {
                                    inclusive = false
                                }
                                launchSingleTop = true
                            }
                        }
                    } else {
                        navController.navigate(tab.route) {
                            // Saving state on pop and restoring it on return gives each tab its
                            // own back stack across switches, instead of one stack that keeps
                            // growing.
                            popUpTo(navController.graph.findStartDestination().id) {
                                inclusive = false
                                saveState = true
                            }
                            launchSingleTop = true
                            restoreState = true
                        }
                        // EXPLICITLY TRACK CLICK EVENTS
                        if (tab == MainTab.WORDS) {
                            // Only switching into WORDS or HOME is logged; reselecting them logs
                            // nothing.
                            Analytics.logWordsTabOpened()
                        } else if (tab == MainTab.HOME) {
                            Analytics.logMyPageTabOpened()
                        }
                    }
                },
                icon = {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            painter = painterResource(if (isSelected) tab.selectedIconRes else tab.iconRes),
                            contentDescription = tab.label,
                            modifier = Modifier.size(30.dp),
                            tint = if (isSelected) {
                                AppTheme.colors.primary
                            } else {
                                Color.Gray
                            }
                        )
                        // Reading the State here recomposes the icon when the flag flips, and the
                        // offset pushes the badge past the icon's top-right corner.
                        if (tab == MainTab.WORDS && showNewWordsBadge.value) {
                            NewWordsBadge(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .offset(x = 12.dp, y = (-4).dp)
                            )
                        }
                    }
                },
                label = {
                    Text(
                        text = tab.label,
                        style = AppTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium).staticTextStyle(),
                        color = if (isSelected) {
                            AppTheme.colors.primary
                        } else {
                            AppTheme.colors.secondaryText
                        }
                    )
                }
            )
        }
    }
}
