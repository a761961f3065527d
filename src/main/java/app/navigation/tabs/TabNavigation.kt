package app.navigation.tabs

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.PopUpToBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import app.navigation.HomeTabBaseRoute
import app.navigation.ReadTabBaseRoute
import app.ui.screens.ReadTabView
import app.viewmodels.TabBarViewModel
import org.pridara.duchinese.navigation.HomeTab

/**
 * Switches to the ReadTabBaseRoute graph the way a bottom tab bar does, keeping each tab's back
 * stack.
 */
fun NavController.addFlashcardsTab() {
    navigate(route = ReadTabBaseRoute) {
        navigateToFlashcardsTab(this)
    }
}

/**
 * Clears everything above the start destination and saves it, so the tab's earlier stack returns
 * on the next visit.
 */
private fun NavController.navigateToFlashcardsTab(navOptions: NavOptionsBuilder) {
    navOptions.popUpTo(graph.findStartDestination().id) {
        popUpToOptions(this)
    }
    // Reselecting the current tab must not push a second copy on top.
    navOptions.launchSingleTop = true
    // Brings back the stack that saveState stored when this route was last popped.
    navOptions.restoreState = true
}

private fun popUpToOptions(builder: PopUpToBuilder) {
    // Keeping the start destination means Back from any tab still lands on it.
    builder.inclusive = false
    builder.saveState = true
}

fun NavGraphBuilder.addFlashcardsGraph(
    tabBarViewModel: TabBarViewModel,
    subpageDestination: NavGraphBuilder.() -> Unit,
) {
    // Every transition here returns None, so tab switches swap content without animating.
    navigation<ReadTabBaseRoute>(
        startDestination = ReadTab,
        enterTransition = { flashcardsGraphEnterTransition() },
        exitTransition = { flashcardsGraphExitTransition() },
        popEnterTransition = { flashcardsGraphNestedEnterTransition() },
        popExitTransition = { flashcardsGraphNestedExitTransition() }
    ) {
        addFlashcardsSubgraph(subpageDestination, tabBarViewModel)
    }
}

private fun NavGraphBuilder.addFlashcardsSubgraph(
    subpageDestination: NavGraphBuilder.() -> Unit,
    tabBarViewModel: TabBarViewModel
) {
    composable<ReadTab>(
        enterTransition = { flashcardsSubgraphEnterTransition() },
        exitTransition = { flashcardsSubgraphExitTransition() },
        popEnterTransition = { flashcardsSubgraphNestedEnterTransition() },
        popExitTransition = { flashcardsSubgraphNestedExitTransition() }
    ) {
        // Passes the view model's selected tab and its controller, so ReadTabView follows the
        // shared tab state.
        ReadTabView(
            tabBarViewModel.selectedTab,
            tabBarViewModel.selectedTabNavController,
        )
    }
    // Caller's destinations join this nested graph, so they share its back stack with ReadTab.
    subpageDestination()
}


private fun AnimatedContentTransitionScope<NavBackStackEntry>.flashcardsSubgraphEnterTransition() =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.flashcardsSubgraphExitTransition() =
    ExitTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.flashcardsSubgraphNestedEnterTransition() =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.flashcardsSubgraphNestedExitTransition() =
    ExitTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.flashcardsGraphEnterTransition() =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.flashcardsGraphExitTransition() =
    ExitTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.flashcardsGraphNestedEnterTransition() =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.flashcardsGraphNestedExitTransition() =
    ExitTransition.None

fun NavGraphBuilder.addFlashcardsTab(
    subpageDestination: NavGraphBuilder.() -> Unit,
) {
    val tab = HomeTab
    navigation<HomeTabBaseRoute>(
        startDestination = tab,
        enterTransition = { flashcardsEnterTransition() },
        exitTransition = { flashcardsExitTransition() },
        popEnterTransition = { flashcardsNestedEnterTransition() },
        popExitTransition = { flashcardsNestedExitTransition() }
    ) {
        addFlashcardsTabSubgraph(subpageDestination)
    }
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.flashcardsEnterTransition() =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.flashcardsExitTransition() =
    ExitTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.flashcardsNestedEnterTransition() =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.flashcardsNestedExitTransition() =
    ExitTransition.None

private fun NavGraphBuilder.addFlashcardsTabSubgraph(
    subpageDestination: NavGraphBuilder.() -> Unit,
) {
    // The HomeTab start destination renders ReadTabComposables.readTabContent, which shows
    // HomeScreen.
    composable<HomeTab>(
        enterTransition = { flashcardsEnterTransition() },
        exitTransition = { flashcardsExitTransition() },
        popEnterTransition = { flashcardsNestedEnterTransition() },
        popExitTransition = { flashcardsNestedExitTransition() },
        content = ReadTabComposables.readTabContent
    )
    subpageDestination()
}
