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

    @Test
    fun aGrammarArticleShowsItsTitleLevelAndExamples() {
        StandIn.use()
        // By slug, as the lesson's Grammar tab opens it.
        val intent = GrammarActivity.newIntent(context, "possession-with-de", Source.LESSON_OVERVIEW)
        ActivityScenario.launch<GrammarActivity>(intent).onActivity { activity ->
            val root = activity.window.decorView
            StandIn.awaitMain { views(root).any { it is MarqueeTextView } }
            assertEquals("Expressing possession with 的", activity.supportActionBar!!.title)
            // The header callout, the example group's translation and the tip (simplified hanzi).
            assertTrue(texts(root).containsAll(listOf("Expressing possession with 的", "Owner + 的 + Thing", "my book",
                "With family members and close relations, 的 is often left out: 我妈妈.")))

            // The first example sentence, drawn word by word.
            val canvas = Canvas()
            views(root).filterIsInstance<MarqueeTextView>().first().draw(canvas)
            val drawn = (0 until shadowOf(canvas).textHistoryCount).map { shadowOf(canvas).getDrawnTextEvent(it).text.toString() }
            assertEquals(listOf("我", "的", "书"), drawn)
        }
        compose.onNodeWithText("HSK1").assertExists()
    }
}
