/*
 * Taps "Stories" on the Read tab and checks that the sub-page replacing it lists story chapters
 * and their series only.
 */
package app.ui.screens

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class SubpageViewTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theStoriesPageListsStoriesOnly() {
        compose.showReadTab()
        compose.awaitText("Everyday Chinese")
        compose.onNodeWithText("Stories").performClick()
        // The sub-page (its filter header) has replaced the Read tab's page, whose course and
        // single lesson are gone.
        StandIn.awaitMain { compose.shows("Hide read") && !compose.shows("Everyday Chinese") && !compose.shows("你好！") }
        // The chapters can arrive after the filter header, so they are awaited on their own.
        compose.awaitText("小猫找朋友（一）")
        assertTrue(compose.shows("The Kitten Looks for a Friend"))
    }
}
