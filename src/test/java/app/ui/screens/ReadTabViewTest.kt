package app.ui.screens

import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.createComposeRule
import app.viewmodels.TabBarViewModel
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class ReadTabViewTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun theReadTabListsTheStandInsSectionsWithTheirItems() {
        StandIn.use()
        compose.showReadTab(TabBarViewModel(ApplicationProvider.getApplicationContext()))
        compose.awaitText("The Kitten Looks for a Friend")
        // The list section (a collection stands for its lessons), the newest story as a series with
        // its chapters, the topics and the browse link.
        listOf("New", "Everyday Chinese", "你好！", "小猫找朋友（一）", "Topics", "daily life", "Browse", "All lessons")
            .forEach { assertTrue(it, compose.shows(it)) }
    }
}
