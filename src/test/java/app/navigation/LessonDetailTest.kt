package app.navigation

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.downloads.LessonListType
import app.downloads.ReaderUserLessonService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.awaitNode
import testing.openLessonDetail

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class LessonDetailTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun showsTheLessonsTitleLevelAndKeywordsAndBookmarkingStoresIt() {
        val context: Context = ApplicationProvider.getApplicationContext()
        compose.openLessonDetail(context, "101")
        compose.awaitNode("Newbie")
        compose.onNodeWithText("Two people meet and ask each other's names.").assertExists()

        compose.onNodeWithContentDescription("Lesson page save").performClick()
        compose.waitUntil { compose.onAllNodesWithContentDescription("Lesson page library").fetchSemanticsNodes().isNotEmpty() }
        val bookmarked = ReaderUserLessonService.getInstance(context).getLessonsByType(LessonListType.BOOKMARKED)
        assertEquals(listOf("101"), bookmarked.map { it.identifier })

        compose.onNodeWithText("Lesson tab keywords").performClick()
        compose.awaitNode("to be called")
        compose.onNodeWithText("name").assertExists()
    }
}
