/*
 * Opens MainActivity on its Read tab and checks, by visible text, which sections and items load
 * and where a story chapter's read button leads. The h1000dp qualifier makes the screen tall, so
 * more of the page is laid out and its texts can be found without scrolling.
 */
package app.ui.screens

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavDestination.Companion.hasRoute
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.ui.screens.marquee.MarqueeRoute
import org.pridara.duchinese.ui.views.AppLauncher.Companion.rootNav
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ReadTabViewTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theReadTabListsTheStandInsSectionsWithTheirItems() {
        compose.showReadTab()
        // The series title shows only once the sections have loaded, so the checks below can read
        // the page at once.
        compose.awaitText("The Kitten Looks for a Friend")
        // The list section (a collection stands for its lessons), the newest story as a series with
        // its chapters, the topics and the browse link.
        listOf("New", "Everyday Chinese", "你好！", "小猫找朋友（一）", "Topics", "daily life", "Browse", "All lessons")
            .forEach { assertTrue(it, compose.shows(it)) }
    }

    @Test
    fun aStoryChaptersReadButtonOpensTheReaderForAFreeChapterAndThePremiumDialogForALockedOne() {
        // The activity's root navigation controller is kept so the test can check which
        // destination each read button reaches.
        val nav = compose.showReadTab().rootNav
        fun readChapter(title: String) {
            compose.awaitText(title)
            // A chapter title can match more than one node on the page, so the first match is
            // clicked.
            compose.onAllNodesWithText(title).onFirst().performClick()
            compose.awaitText("Read & Listen")
            compose.onNodeWithText("Read & Listen").performClick()
        }
        readChapter("小猫找朋友（一）")
        // The reader opens asynchronously, so the test polls the destination for up to 15 seconds.
        compose.waitUntil(15_000) { nav.currentDestination?.hasRoute<MarqueeRoute>() == true }
        // Back-stack changes run on the UI thread. Popping returns to the Read tab, where the
        // second chapter can be opened.
        compose.runOnUiThread { nav.popBackStack() }

        readChapter("小猫找朋友（二）")
        // For the locked chapter, "Learn more" shows instead, and the destination is checked to
        // still not be the reader.
        compose.awaitText("Learn more")
        assertFalse(nav.currentDestination!!.hasRoute<MarqueeRoute>())
    }
}
