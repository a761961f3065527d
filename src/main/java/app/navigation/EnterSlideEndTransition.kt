package app.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.navigation.NavBackStackEntry

/**
 * Enter transition sliding towards the end, with the default animation spec.
 */
internal object EnterSlideEndTransition : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    /**
     * Used as the pop enter transition, mirroring the forward exit direction.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition {
        // Leaves the spec argument unset, so the library's default animation spec applies.
        return scope.slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End)
    }
}
