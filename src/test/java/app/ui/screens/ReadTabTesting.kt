package app.ui.screens

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.dictionary.views.AppTheme
import app.navigation.addSubpageDestination
import app.navigation.registerFilteredLessonListRoute
import app.navigation.tabs.ReadTab
import app.viewmodels.TabBarViewModel
import testing.StandIn
import ui.navigation.NavigationContainer

/**
 * The Read tab as the tab bar hosts it: its screen with the tab bar's view models, the sub-pages and
 * the filtered lists by the app's own graph builders, on one nav controller that serves as both the
 * tab's and the root. (The tab's graph builder, readTab, waits in TabNavigation.kt for the Home
 * tab's screen, so the ReadTab destination is written here as readTab writes it.)
 */
fun ComposeContentTestRule.showReadTab(tabBarViewModel: TabBarViewModel) = setContent {
    val navController = rememberNavController()
    NavigationContainer(tabNavController = navController, rootNavController = navController) {
        AppTheme {
            NavHost(navController, startDestination = ReadTab) {
                composable<ReadTab> { ReadTabView(tabBarViewModel.readViewModel, tabBarViewModel.searchViewModel) }
                addSubpageDestination()
                registerFilteredLessonListRoute()
            }
        }
    }
}

fun ComposeContentTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** Runs the main looper (where the stand-in's answers arrive) until [text] shows. */
fun ComposeContentTestRule.awaitText(text: String) = StandIn.awaitMain { shows(text) }
