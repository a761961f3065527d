package testing

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.content.LessonRepository
import app.content2.Source
import app.dictionary.views.AppTheme
import app.downloads.ReaderUserLessonService
import app.navigation.lessonDetailNavigation
import app.navigation.navigateToLessonDetail
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.json.ListDocument
import ui.navigation.NavigationContainer

/** A NavHost of the app's own route builders, inside the theme and the root controller local the screens read. */
fun ComposeContentTestRule.hostRoutes(routes: NavGraphBuilder.(NavHostController) -> Unit): NavHostController {
    lateinit var nav: NavHostController
    setContent {
        nav = rememberNavController()
        AppTheme {
            NavigationContainer(rootNavController = nav) {
                NavHost(nav, startDestination = "start") {
                    composable("start") {}
                    routes(nav)
                }
            }
        }
    }
    waitForIdle()
    return nav
}

/** Waits (the main looper runs the stand-in's answers meanwhile) until a node shows [text] or describes itself so. */
fun ComposeTestRule.awaitNode(text: String) = waitUntil(15_000) {
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() ||
        onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
}

/** The stand-in's lesson [id], opened from a list as a single lesson: its detail route pushed on the host. */
fun ComposeContentTestRule.openLessonDetail(context: Context, id: String): Pair<NavHostController, ListDocument> {
    StandIn.use()
    val lesson = StandIn.firstSuccess(LessonRepository.getInstance(context).loadLesson(id))
    val nav = hostRoutes { lessonDetailNavigation(it, ReaderUserLessonService.getInstance(context)) }
    runOnUiThread {
        nav.navigateToLessonDetail(ItemModel(lesson, ItemModel.ItemType.SINGLE_LESSON, null, null, Source.UNKNOWN), emptyArray(), true)
    }
    return nav to lesson
}
