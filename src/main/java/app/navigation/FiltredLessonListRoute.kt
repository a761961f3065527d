package app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import app.ui.screens.FilteredLessonListScreen
import ui.navigation.rootNavControllerLocal

object FiltredLessonListRoute {

    @Composable
    fun AnimatedContentScope.renderFiltredLessonList(backStackEntry: NavBackStackEntry) {
        // Decodes the typed route from the entry's arguments, so this must render an entry
        // registered as FilteredLessonListRoute.
        val route = backStackEntry.toRoute<FilteredLessonListRoute>()
        // The root controller, so the list's navigation happens on the full-screen graph.
        val navController = rootNavControllerLocal.current

        FilteredLessonListScreen(
            title = route.title,
            listTitle = route.listTitle,
            listId = route.listId,
            source = route.source,
            showSearchOption = true,
            initialParams = route.initialParams,
            navController = navController
        )
    }
}
