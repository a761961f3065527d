package app.continuestudying

import android.content.Context
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.toRoute
import androidx.test.core.app.ApplicationProvider
import app.cache.StudySessionStore
import app.content.LessonRepository
import app.reader.study.ContinueStudyingService
import app.ui.screens.awaitText
import app.ui.screens.shows
import app.ui.screens.showReadTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.pridara.duchinese.models.StudySession
import org.pridara.duchinese.ui.screens.marquee.MarqueeRoute
import org.pridara.duchinese.ui.views.AppLauncher.Companion.openFromRead
import org.pridara.duchinese.ui.views.AppLauncher.Companion.rootNav
import org.pridara.duchinese.ui.views.marquee.MarqueeActivityFragment
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import testing.StandIn
import testing.awaitNode

/**
 * Cases run in name order, the course case first: a reader left open after its case (Robolectric never
 * destroys the activity) stalled the layout of that case's reader in this JVM.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ContinueStudyingCarouselTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Each case starts with no card (the store outlives a case in this JVM), and with the device's
     * decoder, which also serves a reader's audio that arrives after its case.
     */
    @Before fun setUp() {
        ContinueStudyingService.obtain(ApplicationProvider.getApplicationContext()).resetStorage()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(6500, 0) }
    }

    @Test
    fun aSavedStudySessionShowsAsACardAndDeletingItRemovesIt() {
        val context: Context = ApplicationProvider.getApplicationContext()
        StandIn.use()
        // Saved as the reader saves a lesson being read.
        val lesson = StandIn.firstSuccess(LessonRepository.getInstance(context).loadLesson("101"))
        ContinueStudyingService.obtain(context).saveSession(StudySession(lesson))
        compose.showReadTab()
        compose.awaitText("Continue reading")
        compose.onNodeWithContentDescription("Delete").performScrollTo().performClick()
        StandIn.awaitMain { !compose.shows("Continue reading") }
        assertTrue(StudySessionStore.from(context).getAllSessions().isEmpty())
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun aLessonLeftInTheReaderShowsAsACard() {
        val main = compose.openFromRead("你好！")
        compose.awaitNode("Two people meet and ask each other's names.")
        compose.onNodeWithText("Read").performClick()
        compose.waitUntil(15_000) { main.supportFragmentManager.fragments.any { it is MarqueeActivityFragment } }
        // Back from the reader, then from the lesson's detail, to the Read tab.
        repeat(2) { main.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
        compose.awaitText("Continue reading")
        assertEquals("101", StudySessionStore.from(main).getAllSessions().single().documentId)
        // The card's Read reopens the reader.
        compose.onAllNodesWithText("Read").filterToOne(!isSelectable()).performScrollTo().performClick()
        compose.waitUntil(15_000) { main.supportFragmentManager.fragments.any { it is MarqueeActivityFragment } }
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun aCourseLessonReadKeepsItsCardAfterTheNextSync() {
        val main = compose.openFromRead("Everyday Chinese", "我的家")
        compose.awaitNode("Xiaoming talks about his home and family.")
        compose.onNodeWithText("Read").performClick()
        compose.waitUntil(15_000) { main.supportFragmentManager.fragments.any { it is MarqueeActivityFragment } }
        // Back from the reader, the lesson's detail and the course to the Read tab; then the sync that follows.
        repeat(3) { main.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
        StandIn.sync(main)
        assertEquals("C-201", StudySessionStore.from(main).getAllSessions().single().id)
        compose.awaitText("Continue reading")
        compose.onAllNodesWithText("Read").filterToOne(!isSelectable()).performScrollTo().performClick()
        compose.waitUntil(15_000) { main.rootNav.currentDestination?.hasRoute<MarqueeRoute>() == true }
        val lesson = main.rootNav.currentBackStackEntry!!.toRoute<MarqueeRoute>().itemModel
        assertEquals("102" to "201", lesson.identifier to lesson.parentCollection?.identifier)
        // Back from the reader, once it shows, to the Read tab.
        val readerShown = { main.supportFragmentManager.fragments.any { it is MarqueeActivityFragment && it.isResumed } }
        compose.waitUntil(15_000) { readerShown() }
        main.onBackPressedDispatcher.onBackPressed()
        compose.waitUntil(15_000) { !readerShown() }
        // The stand-in keeps the session for this device, which later cases reuse: the card's Delete, synced, removes it there too.
        StandIn.awaitMain { compose.onAllNodesWithContentDescription("Delete").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Delete").performScrollTo().performClick()
        StandIn.sync(main)
    }
}
