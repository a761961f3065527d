/*
 * Builds the app's two navigation hosts, both on shared global controllers: a root host whose
 * start screen is the tab bar, and a tab host nested inside it for the home, read and flashcards
 * tabs. The root graph registers the tab bar plus item, listen, lesson-detail, marquee, list and
 * About destinations. Lesson and collection deep-link destinations are added only for users whose
 * account reports ready to use. While the root host is composed, it listens for
 * subscription-change notifications and sends the root stack back to its Root entry. Every
 * transition in both hosts is None.
 */
package app.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import app.downloads.ReaderUserLessonService
import app.homescreen.TabBarView
import app.navigation.tabs.addFlashcardsRoute
import app.navigation.tabs.flashcardsTab
import app.navigation.tabs.homeTab
import app.navigation.tabs.readTab
import app.navigation2.marqueeScreen
import app.notifications.Notification2
import app.notifications.NotificationCenter
import app.settings.about.AboutScreen
import app.viewmodels.TabBarViewModel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import listen.registerListenScreen
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.navigation.AboutRoute
import ui.navigation.rootNavController
import ui.navigation.tabNavController

@Composable
fun RootNavHost(
    tabBarViewModel: TabBarViewModel
) {
    // The cast throws at composition if the shared root controller is not a NavHostController.
    val navController = rootNavController as NavHostController
    val context = LocalContext.current
    val readerUserLessonService = ReaderUserLessonService.getInstance(context)
    // Read during composition and passed to the graph builder, where it decides whether the
    // deep-link destinations exist.
    val isSubscribed = UserManager.getInstance(context).isReadyToUse()

    // Return to the root screen when a subscription change is announced
    LaunchedEffect(Unit) {
        // The collection runs in the effect's scope, so it starts once when RootNavHost enters
        // composition and is cancelled when it leaves.
        NotificationCenter.events
            .onEach {
                // Every other notification type passes through without affecting navigation.
                if (it is Notification2.SubscriptionChanged) {
                    navigateToHome(navController)
                }
            }
            .launchIn(this)
    }

    // Every transition here and on Root is None, so root screens switch without animation.
    NavHost(
        navController = navController,
        startDestination = Root,
        modifier = Modifier.fillMaxSize(),
        enterTransition = { rootEnterTransition() },
        exitTransition = { rootExitTransition() },
        popEnterTransition = { rootPopEnterTransition() },
        popExitTransition = { rootPopExitTransition() },
    ) {
        buildRootNavGraph(navController, readerUserLessonService, isSubscribed, tabBarViewModel)
    }
}

@Composable
fun TabNavHost(
    tabBarViewModel: TabBarViewModel,
    modifier: Modifier = Modifier
) {
    // The tab host drives its own shared controller, separate from the root one, so tab navigation
    // does not touch the root back stack.
    val navController = tabNavController

    // The same cast as in RootNavHost applies, failing if the tab controller is another
    // NavController type.
    NavHost(
        navController = navController as NavHostController,
        startDestination = HomeTabBaseRoute,
        modifier = modifier,
        enterTransition = { tabEnterTransition() },
        exitTransition = { tabExitTransition() },
        popEnterTransition = { tabPopEnterTransition() },
        popExitTransition = { tabPopExitTransition() },
    ) {
        buildTabNavGraph(tabBarViewModel)
    }
}

/**
 * Tab transitions are all None, like the root ones, so switching tabs shows the new content at
 * once.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.tabEnterTransition() =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.tabExitTransition() =
    ExitTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.tabPopEnterTransition() =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.tabPopExitTransition() =
    ExitTransition.None

private fun NavGraphBuilder.buildTabNavGraph(
    tabBarViewModel: TabBarViewModel
) {
    // Unlike the other two tabs, the home tab takes no view model.
    homeTab {
        homeTabGraph(this)
    }

    readTab(tabBarViewModel) {
        readTabGraph(this)
    }

    flashcardsTab(tabBarViewModel) {
        flashcardsTabGraph(this)
    }
}

/**
 * Adds no nested destinations to the home tab.
 */
private fun homeTabGraph(builder: NavGraphBuilder) {

}

private fun readTabGraph(builder: NavGraphBuilder) {
    // Of the three tabs, only the read tab gets the subpage destination.
    builder.addSubpageDestination()
}

private fun flashcardsTabGraph(builder: NavGraphBuilder) {
}

private fun NavGraphBuilder.buildRootNavGraph(
    navController: NavHostController,
    readerUserLessonService: ReaderUserLessonService,
    isSubscribed: Boolean,
    tabBarViewModel: TabBarViewModel
) {
    // Root shows the tab bar, which contains TabNavHost, so tab screens sit beneath this single
    // root entry.
    composable<Root>(
        enterTransition = { rootEnterTransition() },
        exitTransition = { rootExitTransition() },
        popEnterTransition = { rootPopEnterTransition() },
        popExitTransition = { rootPopExitTransition() },
    ) {
        TabBarView(tabBarViewModel)
    }

    // Registers flashcards on the root graph, separately from the flashcards tab in the tab host.
    addFlashcardsRoute(this)
    itemNavigation(navController)
    registerListenScreen(navController)
    lessonDetailNavigation(navController, readerUserLessonService)
    // Shares navigateToHome with the subscription listener, so both return to the same Root
    // entry.
    marqueeScreen(navController) { navigateToHome(navController) }
    bookmarkedListNavigation()
    downloadedListNavigation()
    markedReadListNavigation()
    registerFilteredLessonListRoute()

    // The About screen's close callback pops the root controller.
    composableWithSlideAnimation<AboutRoute> {
        AboutScreen { navController.popBackStackIfPossible() }
    }

    // For users who are not ready to use, these deep-link destinations are absent from the root
    // graph.
    if (isSubscribed) {
        addLessonDeepLinkDestination(navController)
        collectionDeepLinkNavigation(navController)
    }
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.rootEnterTransition() =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.rootExitTransition() =
    ExitTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.rootPopEnterTransition() =
    EnterTransition.None

private fun AnimatedContentTransitionScope<NavBackStackEntry>.rootPopExitTransition() =
    ExitTransition.None

/**
 * Used by both the subscription listener and the marquee callback to leave Root as the top entry.
 */
private fun navigateToHome(navController: NavHostController) {
    // Passing false here is what keeps the Root entry on the stack.
    navController.popBackStackTo(Root, false)
}
