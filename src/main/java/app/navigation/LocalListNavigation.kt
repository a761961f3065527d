package app.navigation

import androidx.navigation.NavGraphBuilder
import app.ui.locallist.BookmarkedListScreen
import app.ui.locallist.DownloadedListScreen
import app.ui.locallist.MarkedReadListScreen
import org.pridara.duchinese.navigation.LocalListRoute

// Composable routes for the local lists, registered without deep links.

fun NavGraphBuilder.bookmarkedListNavigation() {
    // Each local-list route renders its own list screen, and no arguments are passed to it.
    composableWithSlideAnimation<LocalListRoute.Bookmarked> {
        BookmarkedListScreen()
    }
}

fun NavGraphBuilder.downloadedListNavigation() {
    composableWithSlideAnimation<LocalListRoute.Downloaded> {
        DownloadedListScreen()
    }
}

fun NavGraphBuilder.markedReadListNavigation() {
    composableWithSlideAnimation<LocalListRoute.MarkedRead> {
        MarkedReadListScreen()
    }
}
