package app.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.viewmodels.TabBarViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class FilteredLessonListScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun aLevelFilteredListShowsThatLevelOnlyAndPagesOn() {
        // One lesson a page, so the two newbie lessons take two pages.
        System.setProperty("stubserver.perPage", "1")
        StandIn.use()
        compose.showReadTab(TabBarViewModel(ApplicationProvider.getApplicationContext()))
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
