/*
 * Shows the bookmarked lessons by building a lesson-type view model for the BOOKMARKED list and
 * passing it to the shared local lesson list view.
 */
package app.ui.locallist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.downloads.LessonListType
import app.downloads.ReaderUserLessonService
import app.homescreen.LocalLessonListView
import app.viewmodels.LessonTypeViewModel

@Composable
fun BookmarkedListScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val userService = ReaderUserLessonService.Companion.getInstance(context)
    // remember keeps one view model across recompositions; it has no keys, so a different
    // userService later is never picked up.
    val viewModel = remember { LessonTypeViewModel(LessonListType.BOOKMARKED, userService) }

    LocalLessonListView(viewModel = viewModel, modifier = modifier)
}
