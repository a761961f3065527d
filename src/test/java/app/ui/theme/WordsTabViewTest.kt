/*
 * Saves four words of lesson 101 through SavedWords and rates two of them before MainActivity
 * opens, so the Flashcards tab reads them when it first appears. The test then checks the tab's
 * counts and badges and changes the daily goal with its slider.
 */
package app.ui.theme

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.ui.views.AppLauncher.Companion.openMain
import org.robolectric.RobolectricTestRunner
import testing.SavedWords

@RunWith(RobolectricTestRunner::class)
class WordsTabViewTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun tabShowsTodaysWordsAgainstTheGoalAndEditsTheGoal() {
        // Destructuring keeps only the first two saved words; the other two stay unrated and count
        // as not studied.
        val (hello, name) = SavedWords.save(context, "101", "你好", "名字", "什么", "小明")
        // The ratings 5 and 2 make the one strong and the one weak word counted below.
        SavedWords.rate(context, hello, 5)
        SavedWords.rate(context, name, 2)
        compose.openMain("Flashcards")
        // Two studied today against the default goal of 20; one forgotten; 1 strong, 1 weak, 2 not studied.
        compose.onNodeWithText("20").assertExists()
        // Text matching is exact by default, so "20" is not counted among the nodes showing "2":
        // studied today and not studied.
        compose.onAllNodesWithText("2").assertCountEquals(2)
        // The three 1s are the forgotten, strong and weak counts.
        compose.onAllNodesWithText("1").assertCountEquals(3)
        compose.onNodeWithText("Forgotten words").assertExists()
        compose.onNodeWithText("Review forgotten words").assertExists()
        compose.onNodeWithText("Study").assertExists()
        for (badge in listOf("Strong", "Weak", "Not studied")) compose.onNodeWithText(badge).assertExists()

        compose.onNodeWithText("Edit goal").performClick()
        // The goal slider is the only node with a progress range. Setting its value to 3 gives the
        // goal of 30 that is checked below.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("30").assertExists()
        // The saved value is read back from UserManager, so the goal is checked as stored and not
        // only as shown.
        assertEquals(30, UserManager.getInstance(context).value)
    }
}
