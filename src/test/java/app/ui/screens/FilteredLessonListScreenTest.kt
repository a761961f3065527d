package app.ui.screens

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.models.UserManager
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class FilteredLessonListScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val allLessons = listOf("你好！", "我的家", "在饭馆", "小猫找朋友（一）", "小猫找朋友（二）")

    /** The tests share the app's singletons (the user's level filter): each starts unfiltered, two lessons a page. */
    @Before
    fun unfiltered() {
        System.setProperty("stubserver.perPage", "2")
        StandIn.use()
        UserManager.getInstance(ApplicationProvider.getApplicationContext()).filterLevels = null
    }

    @Test
    fun aLevelFilteredListShowsThatLevelOnlyAndPagesOn() {
        // One lesson a page, so the two newbie lessons take two pages.
        System.setProperty("stubserver.perPage", "1")
        compose.showReadTab()
        compose.awaitText("All lessons")
        compose.onNodeWithText("All lessons").performScrollTo().performClick()
        compose.awaitText("Newbie")
        compose.onNodeWithText("Newbie").performClick()
        StandIn.awaitMain {
            compose.shows("2 results") && compose.shows("你好！") && compose.shows("我的家") &&
                listOf("在饭馆", "小猫找朋友（一）", "小猫找朋友（二）").none { compose.shows(it) }
        }
    }

    /** "All lessons" from the Read tab. */
    private fun openAllLessons() {
        compose.showReadTab()
        compose.awaitText("All lessons")
        compose.onNodeWithText("All lessons").performScrollTo().performClick()
        compose.awaitText("5 results")
    }

    /** Scrolls the list on until each of [titles] has shown. */
    private fun scrollShows(titles: List<String>) {
        val seen = mutableSetOf<String>()
        StandIn.awaitMain {
            seen += titles.filter { compose.shows(it) }
            compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
            seen.size == titles.size
        }
        // The last swipe's fling ends here (a fling left running kept the next test's screen busy).
        compose.waitForIdle()
    }

    @Test
    fun scrollingAllLessonsLoadsEveryPage() {
        openAllLessons()
        scrollShows(allLessons)
    }

    @Test
    fun aChangedFilterPagesOnToAllItsResults() {
        openAllLessons()
        // The level chips, above the rows' level labels.
        listOf("Elementary", "Intermediate").forEach { compose.onAllNodesWithText(it).onFirst().performClick() }
        compose.awaitText("3 results")
        scrollShows(allLessons.drop(2))
    }

    @Test
    fun moreOnTheNewSectionListsTheNewLessons() {
        compose.showReadTab()
        compose.awaitText("New")
        compose.onAllNodesWithText("More").onFirst().performClick()
        compose.awaitText("5 results")
        scrollShows(allLessons)
    }
}
