package app.ui.screens

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadTabViewTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theReadTabListsTheStandInsSectionsWithTheirItems() {
        compose.showReadTab()
        compose.awaitText("The Kitten Looks for a Friend")
        // The list section (a collection stands for its lessons), the newest story as a series with
        // its chapters, the topics and the browse link.
        listOf("New", "Everyday Chinese", "你好！", "小猫找朋友（一）", "Topics", "daily life", "Browse", "All lessons")
            .forEach { assertTrue(it, compose.shows(it)) }
    }
}
