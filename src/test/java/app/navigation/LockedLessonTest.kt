/*
 * Searches the Read tab for 饭馆 and opens the result 在饭馆. It checks through LessonRepository that
 * lesson 103 loads as locked. Tapping Read on the detail then shows the premium dialog rather than
 * navigating: the root navigation controller still stands on LessonDetailRoute. The dialog's Learn
 * more starts SubscriptionActivity, read from the shadow Application's queue of started
 * activities.
 */
package app.navigation

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.test.core.app.ApplicationProvider
import app.content.LessonRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.ui.navigation.LessonDetailRoute
import org.pridara.duchinese.ui.views.AppLauncher.Companion.openMain
import org.pridara.duchinese.ui.views.AppLauncher.Companion.rootNav
import org.pridara.duchinese.ui.views.subscription.SubscriptionActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.awaitNode
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class LockedLessonTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun readingALockedLessonUnpaidOpensThePremiumDialogWhoseButtonOpensTheSubscriptionScreen() {
        val app: Application = ApplicationProvider.getApplicationContext()
        // Searched for from the Read tab: a collection opens none of its locked lessons to the unpaid.
        val nav = compose.openMain("Read").rootNav
        compose.onNodeWithText("Search titles, keywords, characters").performClick()
        // The node with a set-text action is the search field; the IME action submits the query.
        compose.onNode(hasSetTextAction()).run { performTextInput("饭馆"); performImeAction() }
        compose.awaitNode("在饭馆")
        compose.onNodeWithText("在饭馆").performClick()
        // The lesson's locked flag, read straight from the repository, is the reason Read is
        // refused below.
        assertTrue(StandIn.firstSuccess(LessonRepository.getInstance(app).loadLesson("103")).isLocked)
        compose.awaitNode("Ordering a bowl of noodles in a restaurant.")

        compose.onNodeWithText("Read").performClick()
        compose.awaitNode("Learn more")
        // The locked lesson leaves navigation on the detail route rather than the reader.
        assertTrue(nav.currentDestination!!.hasRoute<LessonDetailRoute>())

        compose.onNodeWithText("Learn more").performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
