/*
 * Types queries into the Read tab's search screen and checks that the results match. The search
 * helper clears the field, types the query and submits it through the keyboard action. Because the
 * field is cleared each time, every query replaces the one before it.
 */
package app.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun search(query: String) = compose.onNode(hasSetTextAction()).run {
        // Without clearing, the second query would be added to the end of the first.
        performTextClearance()
        performTextInput(query)
        performImeAction()
    }

    @Test
    fun aWordOfOneTitleFindsThatLessonAndNonsenseFindsNothing() {
        compose.showReadTab()
        compose.onNodeWithText("Search titles, keywords, characters").performClick()
        compose.awaitText("Search titles, keywords, characters")
        // 饭馆 is in the title of lesson 103 alone (its course comes with it).
        search("饭馆")
        compose.awaitText("在饭馆")
        // The result has already arrived, so the missing 你好！ shows that the list holds only
        // matching lessons.
        assertFalse(compose.shows("你好！"))
        search("xyzzyq")
        compose.awaitText("No results found")
        // The nonsense query replaces the earlier result list instead of adding to it.
        assertFalse(compose.shows("在饭馆"))
    }
}
