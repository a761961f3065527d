/*
 * Robolectric Compose tests of the lesson list that openFromRead("Everyday Chinese") brings up.
 * They cover read marks beside their lessons, a tap on a lesson reaching the lesson detail route,
 * a tapped mark flipping the stored read state, and a no-space download notice. Each test opens
 * the screen, waits for text with awaitNode, then pairs nodes with rows by their vertical centres
 * in the root. ReadStore is the state the tests set and check around the screen's taps.
 */
package ui.screens.collection

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.test.core.app.ApplicationProvider
import app.cache.ReadStore
import app.content2.DownloadNotifier
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.models.json.JsonFavorite
import org.pridara.duchinese.ui.navigation.LessonDetailRoute
import org.pridara.duchinese.ui.views.AppLauncher.Companion.openFromRead
import org.pridara.duchinese.ui.views.AppLauncher.Companion.rootNav
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.awaitNode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class CollectionDetailTest {
    /**
     * An empty rule launches no activity; the screen comes from openFromRead, and the rule is used
     * to find, wait on and tap its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aCollectionListsItsLessonsWithTheReadOneMarkedAndOpensOne() {
        // Marked before the screen opens, so the first load should show 我的家 (lesson 102) as read
        // and 在饭馆 as unread.
        ReadStore.getInstance(context).markRead("102")
        val nav = compose.openFromRead("Everyday Chinese").rootNav
        compose.awaitNode("在饭馆")
        compose.awaitNode("Marked as read")
        // One mark each, on its own lesson's row.
        val rowOf = { text: String, mark: String ->
            abs(compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.y -
                compose.onNodeWithContentDescription(mark).fetchSemanticsNode().boundsInRoot.center.y) < 2f
        }
        // fetchSemanticsNode fails unless exactly one node matches, so each text and each
        // description must appear once. Two nodes pair when their centres differ by under 2 px, as
        // 412.0 and 413.5 do.
        assertTrue(rowOf("我的家", "Marked as read") && rowOf("在饭馆", "Mark as read"))

        compose.onNodeWithText("我的家").performClick()
        compose.waitUntil(15_000) { nav.currentDestination!!.hasRoute<LessonDetailRoute>() }
    }

    @Test
    fun tappingALessonsReadMarkTogglesItsReadState() {
        val store = ReadStore.getInstance(context)
        compose.openFromRead("Everyday Chinese")
        compose.awaitNode("我的家")
        // The read mark on 我的家's row (lesson 102, free), under the description that it has.
        val markOf102 = { read: Boolean ->
            val row = compose.onNodeWithText("我的家").fetchSemanticsNode().boundsInRoot.center.y
            val marks = compose.onAllNodesWithContentDescription(if (read) "Marked as read" else "Mark as read")
            marks.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - row) < 2f }
                .let { if (it < 0) null else marks[it] }
        }
        // The toggles start from whatever the store holds, so the test passes whether 102 begins
        // read or unread.
        val wasRead = store.isRead("102")
        compose.waitUntil(15_000) { markOf102(wasRead) != null }
        // Two taps, away and back: from unread, read goes true then false. Each tap hits the mark
        // now described by !read, and the wait confirms the icon changed before the store is
        // checked.
        for (read in listOf(!wasRead, wasRead)) {
            markOf102(!read)!!.performClick()
            compose.waitUntil(15_000) { markOf102(read) != null }
            assertEquals(read, store.isRead("102"))
        }
    }

    @Test
    fun runningOutOfSpaceOffersTheStorageSettingsAndKeepsTheLessonsListed() {
        compose.openFromRead("Everyday Chinese")
        compose.awaitNode("在饭馆")
        // Posted for course 201 once the list is up; the open_settings text must appear while 在饭馆
        // stays listed.
        DownloadNotifier.postNoSpaceLeft("201", JsonFavorite.DocumentType.COURSE)
        compose.awaitNode(context.getString(R.string.open_settings))
        compose.onNodeWithText("在饭馆").assertExists()
    }
}
