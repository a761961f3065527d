/*
 * Opens lessons from the Read tab with openFromRead and checks their detail screen. It covers the
 * level and synopsis, storing a bookmark, the keywords tab, and the grammar tab with and without
 * grammar. Activities these screens start are not launched. The tests take their intents from the
 * shadow Application, and build GrammarActivity from its intent themselves.
 */
package app.navigation

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.downloads.LessonListType
import app.downloads.ReaderUserLessonService
import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.models.marquee.MarqueeWord2
import org.pridara.duchinese.ui.views.AppLauncher.Companion.openFromRead
import org.pridara.duchinese.ui.views.GrammarActivity
import org.pridara.duchinese.ui.views.dictionary.DictionaryActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.MainThreadTestDispatcher
import testing.StandIn
import testing.awaitNode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
@OptIn(ExperimentalTestApi::class)
class LessonDetailTest {
    // The Read tab's sections are set on Dispatchers.IO, while this lesson's detail is open.
    @get:Rule val compose = createEmptyComposeRule(MainThreadTestDispatcher())

    @Test
    fun showsTitleLevelAndKeywordsStoresTheBookmarkAndOpensAKeywordInTheDictionary() {
        val context: Context = ApplicationProvider.getApplicationContext()
        compose.openFromRead("你好！")
        compose.awaitNode("Newbie")
        compose.onNodeWithText("Two people meet and ask each other's names.").assertExists()

        compose.onNodeWithContentDescription("Save").performClick()
        // Up to 15 s for a node described "In library", which shows the bookmark went through.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("In library").fetchSemanticsNodes().isNotEmpty() }
        val bookmarked = ReaderUserLessonService.getInstance(context).getLessonsByType(LessonListType.BOOKMARKED)
        // Exactly one bookmarked lesson, 101, the lesson titled 你好！.
        assertEquals(listOf("101"), bookmarked.map { it.identifier })

        compose.onNodeWithText("Keywords").performClick()
        compose.awaitNode("to be called")
        compose.onNodeWithText("name").assertExists()
        // A keyword opens the dictionary with the word.
        compose.onNodeWithText("to be called").performClick()
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals(DictionaryActivity::class.java.name, started.component!!.className)
        // The extra holds JSON. Parsed back into a MarqueeWord2, it must name 叫, the keyword
        // listed as "to be called".
        assertEquals("叫", MarqueeWord2(ObjectMapper().readTree(started.getStringExtra(DictionaryActivity.marqueeWordStateExtra))).text)
    }

    @Test
    fun aLessonWithoutGrammarShowsTheEmptyGrammarPlaceholder() {
        compose.openFromRead("你好！")
        compose.awaitNode("Two people meet and ask each other's names.")
        compose.onNodeWithText("Grammar").performClick()
        compose.awaitNode("No grammar")
    }

    @Test
    fun theGrammarTabOpensTheLessonsGrammarArticle() {
        compose.openFromRead("Everyday Chinese", "我的家")
        compose.awaitNode("Xiaoming talks about his home and family.")
        compose.onNodeWithText("Grammar").performClick()
        compose.awaitNode("Expressing possession with 有")
        compose.onNodeWithText("Expressing possession with 有").performClick()
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        // setup() takes the activity through create, start and resume, so it can load the article
        // named by the intent.
        val article = Robolectric.buildActivity(GrammarActivity::class.java, started).setup().get()
        // The action bar's title is set once the article has loaded, so it is polled.
        StandIn.awaitMain { article.supportActionBar!!.title == "Expressing possession with 有" }
    }
}
