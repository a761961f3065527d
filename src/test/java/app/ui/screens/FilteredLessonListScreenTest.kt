package app.ui.screens

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class FilteredLessonListScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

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
}
