/*
 * Builds a filtered lesson list screen. It takes the lesson download service and filter settings
 * from the current context, passes them with the screen's parameters to a LessonListViewModel
 * factory, and renders FiltredLessonListView with that ViewModel, the nav controller and the
 * modifier.
 */
package app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import app.content2.Source
import app.downloads.ReaderUserLessonService
import app.homescreen.FiltredLessonListView
import app.reader.study.LessonFilterSettings2
import app.viewmodels.LessonListViewModel
import org.pridara.duchinese.models.UserManager

@Composable
fun FilteredLessonListScreen(
    title: String,
    initialUrlPath: String?,
    sectionName: String,
    source: Source,
    showSort: Boolean = false,
    initialParams: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    navController: NavController = rememberNavController(),
) {
    val context = LocalContext.current
    val lessonDownloadService = ReaderUserLessonService.getInstance(context)
    // The !! throws a NullPointerException when getInstance returns null, so this screen needs a
    // user manager for the context.
    val userManager = UserManager.getInstance(context)!!
    val filterSettings = LessonFilterSettings2(userManager)
    // viewModel() calls the factory only when the owner holds no LessonListViewModel yet, so
    // arguments changed on a later recomposition never reach an existing one.
    val viewModel: LessonListViewModel = viewModel(
        factory = LessonListViewModel.createFactory(
            context,
            lessonDownloadService,
            title = title,
            initialUrlPath = initialUrlPath,
            sectionName = sectionName,
            source = source,
            showSort = showSort,
            initialParams = initialParams,
            filterService = filterSettings,
        )
    )

    FiltredLessonListView(
        viewModel = viewModel,
        navController = navController,
        modifier = modifier,
    )
}
