package app.navigation

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.ui.navigation.LessonDetailRoute
import org.pridara.duchinese.ui.views.subscription.SubscriptionActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.awaitNode
import testing.openLessonDetail

@RunWith(RobolectricTestRunner::class)
class LockedLessonTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun readingALockedLessonUnpaidOpensThePremiumDialogWhoseButtonOpensTheSubscriptionScreen() {
        val app: Application = ApplicationProvider.getApplicationContext()
        val (nav, lesson) = compose.openLessonDetail(app, "103")
        assertTrue(lesson.isLocked)
        compose.awaitNode("Ordering a bowl of noodles in a restaurant.")

        compose.onNodeWithText("Read").performClick()
        compose.awaitNode("Learn more")
        assertTrue(nav.currentDestination!!.hasRoute<LessonDetailRoute>())

        compose.onNodeWithText("Learn more").performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
