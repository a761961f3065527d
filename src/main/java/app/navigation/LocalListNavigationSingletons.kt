package app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import app.ui.locallist.BookmarkedListScreen
import app.ui.locallist.DownloadedListScreen
import app.ui.locallist.MarkedReadListScreen

/**
 * Composable lambdas for the local list (bookmarked, downloaded, marked read) destinations.
 *
 * The back stack entry is not used; each screen is shown with its default arguments.
 */
internal object LocalListNavigationSingletons {

    /**
     * Each lambda ignores its back stack entry and shows its screen with default arguments.
     */
    val bookmarkedListContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        BookmarkedListScreen()
    }

    /**
     * Shows the downloaded list, with no route arguments read.
     */
    val downloadedListContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        DownloadedListScreen()
    }

    /**
     * Shows the marked-read list, with no route arguments read.
     */
    val markedReadListContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        MarkedReadListScreen()
    }
}
