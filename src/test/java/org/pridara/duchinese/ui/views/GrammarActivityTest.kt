/*
 * Opens GrammarActivity on the possession-with-de article under each character set preference and
 * checks what it shows. openGrammarArticle writes the preference before launching, so the article
 * renders in that set from the start. It waits on the main thread until a MarqueeTextView is in
 * the view tree. It then collects every text in the window and the strings the first
 * MarqueeTextView draws onto a shadowed Canvas. The two tests compare these with the simplified
 * ("0") and traditional ("1") forms.
 */
package org.pridara.duchinese.ui.views

import android.content.Context
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.content2.Source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.models.AppPreferences
import org.pridara.duchinese.ui.views.marquee.MarqueeTextView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.texts
import testing.views

@RunWith(RobolectricTestRunner::class)
class GrammarActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Opens the stand-in's grammar article by slug, as the lesson's Grammar tab does, with the
     * character set preference ("1": traditional); gives its texts and first example's drawn words.
     */
    private fun openGrammarArticle(characterSet: String): Pair<List<String>, List<String>> {
        StandIn.use()
        AppPreferences.requireInstance().setCharacterSetPreference(characterSet)
        val intent = GrammarActivity.newIntent(context, "possession-with-de", Source.LESSON_OVERVIEW)
        // Set inside onActivity, which has finished by the time launch(...).onActivity returns, so
        // the !! below holds unless the callback threw.
        var shown: Pair<List<String>, List<String>>? = null
        ActivityScenario.launch<GrammarActivity>(intent).onActivity { activity ->
            val root = activity.window.decorView
            StandIn.awaitMain { views(root).any { it is MarqueeTextView } }
            assertEquals("Expressing possession with 的", activity.supportActionBar!!.title)
            val canvas = Canvas()
            views(root).filterIsInstance<MarqueeTextView>().first().draw(canvas)
            // The canvas shadow records each drawText call, so reading the events in order gives
            // the words as the view painted them: 我, 的, 书 in simplified.
            shown = texts(root) to (0 until shadowOf(canvas).textHistoryCount).map { shadowOf(canvas).getDrawnTextEvent(it).text.toString() }
        }
        return shown!!
    }

    @Test
    fun aGrammarArticleShowsItsTitleLevelAndExamples() {
        val (texts, example) = openGrammarArticle("0")
        // The header callout, the example group's translation and the tip, in simplified hanzi.
        assertTrue(texts.containsAll(listOf("Expressing possession with 的", "Owner + 的 + Thing", "my book",
            "With family members and close relations, 的 is often left out: 我妈妈.")))
        assertEquals(listOf("我", "的", "书"), example)
        // The level label is a Compose node, so it is looked up through the compose rule instead
        // of among the View texts.
        compose.onNodeWithText("HSK1").assertExists()
    }

    @Test
    fun traditionalHanziReadTheArticleInTheDefaultLocale() {
        val (texts, example) = openGrammarArticle("1")
        assertTrue("With family members and close relations, 的 is often left out: 我媽媽." in texts)
        assertEquals(listOf("我", "的", "書"), example)
    }
}
