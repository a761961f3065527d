/*
 * Builds the Read, Home and Flashcards tabs as nested navigation graphs, each keyed by a base
 * route with its own start screen. Each tab also holds whatever destinations the caller's
 * subpageDestination lambda declares inside that graph. Every transition helper returns None, so
 * entering, leaving and popping tabs and their screens happen without animation. The tab bar's
 * view model is passed to the Read tab, which reuses its Read and search view models, and to the
 * Flashcards tab, which calls its badge update. The Flashcards screen switches to the Read tab
 * through the controller provided by tabNavControllerLocal.
 */
package app.navigation.tabs

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.navigation.NavBackStackEntry
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import app.cache.WordRepository
import app.navigation.FlashcardsTabBaseRoute
import app.navigation.HomeTabBaseRoute
import app.navigation.ReadTabBaseRoute
import app.navigation.addReadTab
import app.study.WordsTabViewModel
import app.study.WordsTabViewModelFactory
import app.ui.screens.ReadTabView
import app.ui.theme.WordsTabView
import app.viewmodels.TabBarViewModel
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.navigation.HomeTab
import ui.navigation.tabNavControllerLocal

/**
 * subpageDestination runs inside the ReadTabBaseRoute graph, so the destinations it declares
 * belong to this tab's nested graph rather than the outer one.
 */
fun NavGraphBuilder.readTab(
    tabBarViewModel: TabBarViewModel,
    subpageDestination: NavGraphBuilder.() -> Unit,
) {
    // Enter and exit apply when navigating into or out of this graph, and the pop variants apply
    // on back; all four resolve to None.
    navigation<ReadTabBaseRoute>(
        startDestination = ReadTab,
        enterTransition = { readGraphEnterTransition() },
        exitTransition = { readGraphExitTransition() },
        popEnterTransition = { readGraphNestedEnterTransition() },
        popExitTransition = { readGraphNestedExitTransition() }
    ) {
        addReadTabSubgraph(subpageDestination, tabBarViewModel)
    }
}

private fun NavGraphBuilder.addReadTabSubgraph(
    subpageDestination: NavGraphBuilder.() -> Unit,
    tabBarViewModel: TabBarViewModel
) {
    // ReadTab must be declared inside this graph because it is the graph's start destination.
    composable<ReadTab>(
        enterTransition = { readSubgraphEnterTransition() },
        exitTransition = { readSubgraphExitTransition() },
        popEnterTransition = { readSubgraphNestedEnterTransition() },
        popExitTransition = { readSubgraphNestedExitTransition() }
    ) {
        // The Read tab's view models live in the tab bar's view model, so the tab keeps its
        // sections and search across tab switches.
        ReadTabView(
            tabBarViewModel.readViewModel,
            tabBarViewModel.searchViewModel,
        )
    }
    // Called after the start screen is declared, adding the caller's destinations to the same Read
    // graph.
    subpageDestination()
}


/**
 * Each of these helpers returns None; the ReadTab screen and the Read graph take separate sets, so
 * one level's transitions can change without touching the other.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.readSubgraphEnterTransition() =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.readSubgraphExitTransition() =
    ExitTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.readSubgraphNestedEnterTransition() =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.readSubgraphNestedExitTransition() =
    ExitTransition.None

/**
 * Graph-level set, used only by navigation<ReadTabBaseRoute>.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.readGraphEnterTransition() =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.readGraphExitTransition() =
    ExitTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.readGraphNestedEnterTransition() =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.readGraphNestedExitTransition() =
    ExitTransition.None

/**
 * Unlike readTab and flashcardsTab, no tab bar view model is taken, since the Home screen content
 * needs none.
 */
fun NavGraphBuilder.homeTab(
    subpageDestination: NavGraphBuilder.() -> Unit,
) {
    // HomeTab, declared in addHomeTabSubgraph, is the start destination and must stay inside this
    // graph.
    navigation<HomeTabBaseRoute>(
        startDestination = HomeTab,
        enterTransition = { tabGraphEnterTransition() },
        exitTransition = { tabGraphExitTransition() },
        popEnterTransition = { tabGraphNestedEnterTransition() },
        popExitTransition = { tabGraphNestedExitTransition() }
    ) {
        addHomeTabSubgraph(subpageDestination)
    }
}

/**
 * The tab-named set is shared by the Home graph, the HomeTab screen and the Flashcards graph, so
 * changing one of these helpers changes all three.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.tabGraphEnterTransition() =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.tabGraphExitTransition() =
    ExitTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.tabGraphNestedEnterTransition() =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.tabGraphNestedExitTransition() =
    ExitTransition.None

private fun NavGraphBuilder.addHomeTabSubgraph(
    subpageDestination: NavGraphBuilder.() -> Unit,
) {
    // The HomeTab start destination renders ReadTabComposables.homeScreenContent, which shows
    // HomeScreen.
    composable<HomeTab>(
        enterTransition = { tabGraphEnterTransition() },
        exitTransition = { tabGraphExitTransition() },
        popEnterTransition = { tabGraphNestedEnterTransition() },
        popExitTransition = { tabGraphNestedExitTransition() },
        content = ReadTabComposables.homeScreenContent
    )
    // Called after the start screen, so the caller's destinations join the Home graph.
    subpageDestination()
}

/**
 * The Flashcards tab: the saved words' daily goal and review (WordsTabView), over the word store and
 * the user's goal. Its empty state sends the user to the Read tab; what it shows updates the tab
 * bar's new-words badge.
 */
fun NavGraphBuilder.flashcardsTab(
    tabBarViewModel: TabBarViewModel,
    subpageDestination: NavGraphBuilder.() -> Unit,
) {
    // FlashcardsTab is declared just below inside this graph, as the start destination requires.
    navigation<FlashcardsTabBaseRoute>(
        startDestination = FlashcardsTab,
        enterTransition = { tabGraphEnterTransition() },
        exitTransition = { tabGraphExitTransition() },
        popEnterTransition = { tabGraphNestedEnterTransition() },
        popExitTransition = { tabGraphNestedExitTransition() }
    ) {
        composable<FlashcardsTab> {
            val context = LocalContext.current
            // The controller comes from tabNavControllerLocal, so the Read-tab switch goes through
            // whichever controller the surrounding composition provides, not one made here.
            val tabNavController = tabNavControllerLocal.current
            WordsTabView(
                viewModel = viewModel<WordsTabViewModel>(
                    factory = WordsTabViewModelFactory(WordRepository.getInstance(context), UserManager.getInstance(context))
                ),
                switchToDiscover = { tabNavController.addReadTab() },
                updateBadge = { tabBarViewModel.updateNewWordsBadge() },
            )
        }
        // Adds the caller's destinations inside the Flashcards graph, after its start screen.
        subpageDestination()
    }
}
