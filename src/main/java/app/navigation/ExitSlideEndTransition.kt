package app.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.navigation.NavBackStackEntry

/**
 * Exit transition sliding towards the end, with the default animation spec.
 */
internal object ExitSlideEndTransition : (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    /**
     * Used as the pop exit transition, reversing the forward enter direction.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition {
        // Leaves the spec argument unset, so the library's default animation spec applies.
        return scope.slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End)
    }
}
