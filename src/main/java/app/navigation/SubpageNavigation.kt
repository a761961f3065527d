/*
 * Connects subpage navigation end to end: navigateToSubpage pushes a SubpageRoute carrying the
 * chosen type, and addSubpageDestination registers the composable that receives it. The
 * destination maps SubpageType to a custom NavType so the route can be encoded, and it slides
 * screens horizontally.
 */
package app.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.navtypes.NavTypes
import kotlin.reflect.typeOf
import org.pridara.duchinese.models.SubpageType
import org.pridara.duchinese.navigation.SubpageRoute

/**
 * Navigates to a subpage.
 */
fun NavController.navigateToSubpage(subpageType: SubpageType) {
    // This works only after addSubpageDestination has registered SubpageRoute in the graph.
    navigate(SubpageRoute(type = subpageType))
}

/**
 * Adds a composable destination for subpages.
 */
fun NavGraphBuilder.addSubpageDestination() {
    // Forward moves slide toward Start, and pops reverse the direction toward End.
    composable<SubpageRoute>(
        // SubpageType needs a custom NavType to be stored in the route
        typeMap = mapOf(typeOf<SubpageType>() to NavTypes.subpageType()),
        enterTransition = {
            slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start)
        },
        exitTransition = {
            slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start)
        },
        popEnterTransition = {
            slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End)
        },
        popExitTransition = {
            slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End)
        },
        content = SubpageNavigationSingletons.subpageContent,
    )
}
