package app.galmenia

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.cache.StudySessionStore
import app.content.LessonRepository
import app.reader.study.GalmeNiaService
import app.ui.screens.awaitText
import app.ui.screens.shows
import app.ui.screens.showReadTab
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.models.StudySession
import org.robolectric.RobolectricTestRunner
import testing.StandIn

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
}
