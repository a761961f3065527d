package app.navigation.tabs

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import app.navigation.HomeTabBaseRoute
import app.navigation.ReadTabBaseRoute
import app.ui.screens.ReadTabView
import app.viewmodels.TabBarViewModel
import org.pridara.duchinese.navigation.HomeTab

fun NavGraphBuilder.readTab(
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
        // The Read tab's view models live in the tab bar's view model, so the tab keeps its
        // sections and search across tab switches.
        ReadTabView(
            tabBarViewModel.readViewModel,
            tabBarViewModel.searchViewModel,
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

fun NavGraphBuilder.homeTab(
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
