/*
 * Shows the lessons marked as read in a paged list. It builds a view model from the context, the
 * user lesson service and a fixed path string, then hands it to the list along with the root nav
 * controller and the shared header and empty-state lambdas.
 */
package app.ui.locallist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.downloads.ReaderUserLessonService
import app.homescreen.LessonsPagedListView
import app.viewmodels.MarkedAsReadViewModel
import ui.navigation.rootNavControllerLocal

@Composable
fun MarkedReadListScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val navController = rootNavControllerLocal.current

    val userService = ReaderUserLessonService.Companion.getInstance(context)
    // Remembered without keys, so the view model and its path stay fixed for as long as this
    // screen is in composition.
    val viewModel = remember { MarkedAsReadViewModel(context, userService, "/documents/studied") }

    LessonsPagedListView(
        viewModel = viewModel,
        navController = navController,
        modifier = modifier,
        headerContent = ListScreenComposables.markedReadHeader,
        emptyContent = ListScreenComposables.markedReadEmptyContent,
    )

}
