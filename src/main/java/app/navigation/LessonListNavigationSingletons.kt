/*
 * Holds one shared composable that renders the filtered lesson list for a back-stack entry. It
 * decodes the entry's typed route and passes its title, section, URL path, source and initial
 * parameters, with the root nav controller, to FilteredLessonListScreen.
 */
package app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import app.ui.screens.FilteredLessonListScreen
import ui.navigation.rootNavControllerLocal

internal object LessonListNavigationSingletons {

    /**
     * The lambda is built once and reused for every entry. The screen always shows sorting,
     * whatever the route says. The controller is read from the composition local, not from the
     * entry.
     */
    val filteredLessonListContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        // Decodes the typed route from the entry's arguments, so this must render an entry
        // registered as FiltredLessonListRoute.
        val route = backStackEntry.toRoute<FiltredLessonListRoute>()
        val navController = rootNavControllerLocal.current

        FilteredLessonListScreen(
            title = route.title,
            sectionName = route.sectionName,
            initialUrlPath = route.initialUrlPath,
            source = route.source,
            showSort = true,
            initialParams = route.initialParams,
            navController = navController
        )
    }
}
