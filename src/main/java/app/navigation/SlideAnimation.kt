/*
 * Registers typed routes with slide transitions as the default for all four transition slots, and
 * passes the type map, deep links, transitions and content unchanged to the Navigation Compose
 * composable<T>.
 */
package app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import kotlin.reflect.KType

/**
 * Registers the destination of route T, sliding in from the end and out towards the start, and
 * back the other way on pop, unless the caller passes its own transitions.
 */
internal inline fun <reified T : Any> NavGraphBuilder.composableWithSlideAnimation(
    typeMap: Map<KType, @JvmSuppressWildcards NavType<*>> = emptyMap(),
    deepLinks: List<NavDeepLink> = emptyList(),
    noinline enterTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition? = EnterSlideStartTransition,
    noinline exitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition? = ExitSlideStartTransition,
    noinline popEnterTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition? = EnterSlideEndTransition,
    noinline popExitTransition: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition? = ExitSlideEndTransition,
    noinline content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit
) {
    // T must be reified because composable<T> builds the route from that type. typeMap must supply
    // a NavType for each non-primitive argument of T, such as those in NavTypes. The lambdas are
    // noinline because they are stored with the destination rather than called here.
    composable<T>(
        typeMap = typeMap,
        deepLinks = deepLinks,
        enterTransition = enterTransition,
        exitTransition = exitTransition,
        popEnterTransition = popEnterTransition,
        popExitTransition = popExitTransition,
        content = content
    )
}
