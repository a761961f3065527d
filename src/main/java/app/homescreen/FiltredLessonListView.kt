package app.homescreen

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import app.viewmodels.LessonListViewModel
import ui.components.FilterView

/**
 * Shows the paged lesson list with a filter header bound to the view model's filter state.
 */
@Composable
fun FiltredLessonListView(
    viewModel: LessonListViewModel,
    navController: NavController,
    modifier: Modifier = Modifier,
    useEntryAnimation: Boolean = true
) {
    LessonsPagedListView(
        viewModel.lessonList,
        navController,
        modifier,
        useEntryAnimation,
        headerContent = {
            FilterView(filterState = viewModel.filterState, modifier = Modifier)
        }
    ) {
    }
}
