package app.navigation

import androidx.navigation.NavGraphBuilder
import org.pridara.duchinese.navigation.LocalListRoute

// Composable routes for the local lists, registered without deep links.

fun NavGraphBuilder.localListFirstNavigation() {
    // All three local-list routes render the same LocalListScreen, and no arguments are passed to
    // it.
    composableWithSlideAnimation<LocalListRoute.Bookmarked> {
        LocalListScreen()
    }
}

fun NavGraphBuilder.localListSecondNavigation() {
    composableWithSlideAnimation<LocalListRoute.Downloaded> {
        LocalListScreen()
    }
}

fun NavGraphBuilder.localListThirdNavigation() {
    composableWithSlideAnimation<LocalListRoute.MarkedRead> {
        LocalListScreen()
    }
}
