package app.galmenia

import android.content.Context
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.cache.StudySessionStore
import app.content.LessonRepository
import app.reader.study.GalmeNiaService
import app.ui.screens.awaitText
import app.ui.screens.shows
import app.ui.screens.showReadTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.models.StudySession
import org.pridara.duchinese.ui.views.AppLauncher.Companion.openFromRead
import org.pridara.duchinese.ui.views.marquee.MarqueeActivityFragment
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import testing.StandIn
import testing.awaitNode

@RunWith(RobolectricTestRunner::class)
class GalmeNiaCarouselTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aSavedStudySessionShowsAsACardAndDeletingItRemovesIt() {
        val context: Context = ApplicationProvider.getApplicationContext()
        StandIn.use()
        // Saved as the reader saves a lesson being read.
        val lesson = StandIn.firstSuccess(LessonRepository.getInstance(context).loadLesson("101"))
        GalmeNiaService.obtain(context).saveSession(StudySession(lesson))
        compose.showReadTab()
        compose.awaitText("Continue reading")
        compose.onNodeWithContentDescription("Delete").performScrollTo().performClick()
        StandIn.awaitMain { !compose.shows("Continue reading") }
        assertTrue(StudySessionStore.from(context).getAllSessions().isEmpty())
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun aLessonLeftInTheReaderShowsAsACard() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(6500, 0) }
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
}
