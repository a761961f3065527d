/*
 * Tests DictionaryActivity through its entry routes and actions. awaitDictionary opens the
 * database and polls a lookup until its callback fires, so later screens find entries.
 * openSavedWord launches the activity with a saved word's database id, while the keyword case
 * passes a MarqueeWord2 serialized to JSON. The tests cover: the full entry and per-character
 * entries for a known word; the reduced view for a word the dictionary lacks; deleting a saved
 * word; the premium dialog for an unpaid user; and the message shown when the external app's
 * intent has no handler.
 */
package org.pridara.duchinese.ui.views.dictionary

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.cache.DictionaryDatabase
import app.cache.DictionaryLookup
import app.cache.WordRepository
import app.content2.JsonMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.models.marquee.MarqueeWord2
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.SavedWords
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class DictionaryActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Unpacks the dictionary as the app's start does, and waits until it answers. */
    private fun awaitDictionary() {
        DictionaryDatabase.getInstance(context)
        var ready = false
        // The lookup is issued only once, guarded by ready, while awaitMain keeps polling until
        // the callback sets ready. Without the guard, a slow first lookup would be issued again on
        // every poll.
        StandIn.awaitMain { if (!ready) DictionaryLookup(context).lookup("") { ready = true }; ready }
    }

    /** The dictionary as the saved-word list opens it. */
    private fun openSavedWord(id: Int): ActivityScenario<DictionaryActivity> = ActivityScenario.launch(
        Intent(context, DictionaryActivity::class.java).putExtra(DictionaryActivity.wordIdExtra, id)
    )

    @Test
    fun lookUpShowsTheWordItsCharactersAndNothingForAMissingWord() {
        awaitDictionary()
        // save returns the saved rows. single() requires exactly one for 名字, and its dbId is the
        // id the activity and the repository use.
        val name = SavedWords.save(context, "101", "名字").single()
        openSavedWord(name.dbId).use {
            StandIn.awaitMain { runCatching { compose.onNodeWithText("Characters").assertExists() }.isSuccess }
            compose.onNodeWithText("All meanings").assertExists()
            // The word's entry, with its pinyin on the card and in the entry, then one entry a character.
            compose.onAllNodesWithText("míng zi").assertCountEquals(2)
            compose.onNodeWithText("1. name (of a person or thing)").assertExists()
            compose.onNodeWithText("name; famous; (measure word for people)").assertExists()
            compose.onNodeWithText("character; word; letter").assertExists()
        }
        // A lesson keyword that the dictionary lacks, as the lesson overview opens it.
        val keyword = MarqueeWord2("电脑", "電腦", false, "diàn nǎo", "computer", 1, 0f, false, false, null, false)
        val intent = Intent(context, DictionaryActivity::class.java)
            .putExtra(DictionaryActivity.marqueeWordStateExtra, JsonMapper.objectMapper().writeValueAsString(keyword))
        ActivityScenario.launch<DictionaryActivity>(intent).use {
            StandIn.awaitMain { runCatching { compose.onNodeWithText("computer").assertExists() }.isSuccess }
            compose.onNodeWithText("All meanings").assertDoesNotExist()
            compose.onNodeWithText("Characters").assertDoesNotExist()
        }
    }

    @Test
    fun savedWordShowsItsSentenceAndDeletes() {
        val name = SavedWords.save(context, "101", "名字").single()
        openSavedWord(name.dbId).use { scenario ->
            compose.onNodeWithText("What is your name?").assertExists()
            // Opening its lesson is for subscribers: unpaid, the premium dialog answers.
            compose.onNodeWithText("Open lesson").performClick()
            compose.onNodeWithText(context.getString(R.string.premiumFeaturesEditorialCopyFlashcards)).assertExists()
            compose.onNodeWithText("No thanks").performClick()
            compose.onNodeWithText("Delete from my list").performScrollTo().performClick()
            compose.onNodeWithText("Delete").performClick()
            // Confirming the delete closes the screen, so the activity is finishing while the
            // scenario is still open. The repository check after use confirms the row itself is
            // gone.
            scenario.onActivity { assertEquals(true, it.isFinishing) }
        }
        assertNull(WordRepository.getInstance(context).findById(name.dbId))
    }

    @Test
    fun plecoButtonWithoutPlecoSaysItIsNotInstalled() {
        // With checkActivities(true), startActivity throws when no installed activity can handle
        // the intent. That is the case the not-installed message covers.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).checkActivities(true)
        val name = SavedWords.save(context, "101", "名字").single()
        openSavedWord(name.dbId).use { scenario ->
            // The Pleco and Hanping buttons show in alpha builds only; this is the Pleco button's action.
            val openPleco = Class.forName("org.pridara.duchinese.ui.views.dictionary.DictionaryViewKt")
                .getDeclaredMethod("openPleco", Context::class.java, String::class.java).apply { isAccessible = true }
            // The receiver is null because top-level functions are static. It runs inside
            // onActivity so it gets an activity context that can show the dialog.
            scenario.onActivity { openPleco.invoke(null, it, "名字") }
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(context.getString(R.string.plecoNotInstalledMessage), dialog.findViewById<TextView>(android.R.id.message).text)
        }
    }
}
