package ui.screens.collection

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.test.core.app.ApplicationProvider
import app.cache.ReadStore
import app.content.LessonRepository
import app.content2.Source
import app.downloads.ReaderUserLessonService
import app.navigation.itemNavigation
import app.navigation.lessonDetailNavigation
import app.navigation.navigateToItem
import kotlin.math.abs
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.ui.navigation.LessonDetailRoute
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.StandIn
import testing.awaitNode
import testing.hostRoutes

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class CollectionDetailTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aCollectionListsItsLessonsWithTheReadOneMarkedAndOpensOne() {
        StandIn.use()
        ReadStore.getInstance(context).markRead("102")
        val course = StandIn.firstSuccess(LessonRepository.getInstance(context).loadCollection("201"))
        val nav = compose.hostRoutes {
            itemNavigation(it)
            lessonDetailNavigation(it, ReaderUserLessonService.getInstance(context))
        }
        compose.runOnUiThread { nav.navigateToItem(ItemModel(course, ItemModel.ItemType.COLLECTION, course.type, null, Source.UNKNOWN)) }
        compose.awaitNode("在饭馆")
        compose.awaitNode("Marked as read")
        // One mark each, on its own lesson's row.
        val rowOf = { text: String, mark: String ->
            abs(compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.y -
                compose.onNodeWithContentDescription(mark).fetchSemanticsNode().boundsInRoot.center.y) < 2f
        }
        assertTrue(rowOf("我的家", "Marked as read") && rowOf("在饭馆", "Mark as read"))

        compose.onNodeWithText("我的家").performClick()
        compose.waitUntil { nav.currentDestination!!.hasRoute<LessonDetailRoute>() }
    }
}
