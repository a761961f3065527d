/*
 * Runs a flashcard study session of three saved words through the Compose UI and checks the
 * results screen and the stored counts. Each word's card is swiped once to learn it and once more
 * to rate it. topCard takes the last node tagged as a card container as the card on top, and
 * topWord finds the word on that card by trying one assertion per word. Each word gets a different
 * swipe direction, and the stored counts are compared in the order the words were saved.
 */
package app.flashcards

import android.content.Context
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import app.cache.WordRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.ui.views.AppLauncher.Companion.openMain
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.SavedWords

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class FlashcardsReviewTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The order matters: the stored counts at the end are read in this order, one entry per word.
     */
    private val words = listOf("你好", "小明", "名字")

    private fun topCard() = compose.onAllNodesWithTag("card:container").onLast()

    /**
     * runCatching turns a failed assertion into a miss, so the first word the top card contains
     * wins; first() throws if none of the three is on it.
     */
    private fun topWord() = words.first { runCatching { topCard().assert(hasAnyDescendant(hasText(it))) }.isSuccess }

    @Test
    fun reviewOfThreeNewWordsWritesTheirResultsAndShowsThem() {
        val saved = SavedWords.save(context, "101", *words.toTypedArray())
        compose.openMain("Flashcards")
        compose.onNodeWithText("Study").performScrollTo().performClick()

        // Each new word is shown once to learn, and comes back three cards later to be rated.
        val firstShown = List(3) { topWord().also { topCard().performTouchInput { swipeRight() } } }
        // Right for 你好 and up for 名字 each add one success, and left for 小明 adds one failure. That
        // gives the counts [1, 0, 1] and [0, 1, 0] checked below, and one each of Got it, Almost
        // and Forgot.
        val swipes: Map<String, TouchInjectionScope.() -> Unit> =
            mapOf("你好" to { swipeRight() }, "小明" to { swipeLeft() }, "名字" to { swipeUp() })
        repeat(3) { i ->
            val word = topWord()
            // The rating round must bring the words back in the order they were first shown.
            assertEquals(firstShown[i], word)
            topCard().performTouchInput(swipes.getValue(word))
        }

        for ((rating, count) in listOf("New" to "3", "Got it" to "1", "Almost" to "1", "Forgot" to "1")) {
            // One node has to carry both texts, for example "New" with "3" for the three new
            // words.
            compose.onNode(hasText(rating) and hasText(count)).assertExists()
        }
        // A word of the results opens in the session's dictionary.
        compose.onNodeWithText("名字").performClick()
        // The delete option shows that 名字 opened in the dictionary as a word of the list.
        compose.onNodeWithText("Delete from my list").assertExists()
        val stored = saved.map { WordRepository.getInstance(context).findById(it.dbId)!! }
        // Every word gets a due time after now, whatever its rating; !! fails if any word has
        // none.
        assertTrue(stored.all { it.dueAt!! > System.currentTimeMillis() })
        assertEquals(listOf(1, 0, 1), stored.map { it.successCount })
        assertEquals(listOf(0, 1, 0), stored.map { it.failureCount })
    }
}
