package app.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.navigation.NavBackStackEntry

/**
 * Exit transition sliding towards the start, with the default animation spec.
 */
internal object ExitSlideStartTransition : (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    /**
     * Used as the forward exit transition; the outgoing screen slides out towards the start.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition {
        // Leaves the spec argument unset, so the library's default animation spec applies.
        return scope.slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start)
    }
}
