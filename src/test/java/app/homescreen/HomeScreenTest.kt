package app.homescreen

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.fragment.app.FragmentActivity
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import app.cache.FavoriteStore
import app.cache.ReadStore
import app.navigation.localListFirstNavigation
import app.navigation.localListSecondNavigation
import app.navigation.localListThirdNavigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.navigation.HomeTab
import org.pridara.duchinese.ui.fragments.home.HomeFragment
import org.pridara.duchinese.ui.views.guide.GuideActivity
import org.pridara.duchinese.ui.views.settings.UserSignUpActivity
import org.pridara.duchinese.ui.views.subscription.SubscriptionActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import ui.navigation.NavigationContainer

// One test a class: the app's singletons keep the Application of the test that made them.

/** The Home tab's screen in a root graph with the My Library routes, as the app registers them. */
private fun home(): FragmentActivity {
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    activity.setContent {
        val root = rememberNavController()
        NavigationContainer(rootNavController = root) {
            NavHost(root, startDestination = HomeTab) {
                composable<HomeTab> { HomeScreen() }
                localListFirstNavigation()
                localListSecondNavigation()
                localListThirdNavigation()
            }
        }
    }
    return activity
}

private fun FragmentActivity.startedActivity() = shadowOf(this).nextStartedActivity.component!!.className

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun showsTheStandInsPromotionsTheSignUpPromptGuidesAndSettings() {
        // A device without an account that has read a lesson.
        StandIn.registeredUser(context)
        ReadStore.getInstance(context).markRead("101")
        StandIn.sync(context)

        val activity = home()
        val view = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single().requireView()
        val pager = view.findViewById<ViewPager>(R.id.promotionPager)
        StandIn.awaitMain { (pager.adapter?.count ?: 0) > 0 }
        // Two promotions run today (the third ended), with a wrap page at each end.
        assertEquals(4, pager.adapter!!.count)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.promotion_view).visibility)
        val titles = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<TextView>(R.id.promotionTitle).text.toString() }
        assertEquals(setOf("New to Chinese?", "Reading challenge"), titles.toSet())

        val prompt = view.findViewById<View>(R.id.sign_up_prompt_container)
        assertEquals(View.VISIBLE, prompt.visibility)
        prompt.findViewById<View>(R.id.button).performClick()
        assertEquals(UserSignUpActivity::class.java.name, activity.startedActivity())

        compose.onNodeWithText("App guide").performScrollTo().performClick()
        assertEquals(GuideActivity::class.java.name, activity.startedActivity())
        compose.onNodeWithText("My subscription").performScrollTo().performClick()
        assertEquals(SubscriptionActivity::class.java.name, activity.startedActivity())
    }
}

@RunWith(RobolectricTestRunner::class)
class MyLibraryTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aBookmarkedLessonIsListedDownloadedStaysClosedWhenUnpaidAndReadLessonsAreListed() {
        StandIn.registeredUser(context)
        ReadStore.getInstance(context).markRead("103")
        StandIn.sync(context)
        assertTrue(FavoriteStore.getInstance(context).addLessonFavorite(ListDocument("102", "Numbers", level = "newbie")))
        val activity = home()

        compose.onNodeWithText("Downloaded").performScrollTo().performClick()
        compose.onNodeWithText("For subscribers").assertExists()
        compose.onNodeWithText("No thanks").performClick()

        compose.onNodeWithText("Bookmarked").performScrollTo().performClick()
        compose.onNodeWithText("Numbers").assertExists()
        activity.onBackPressedDispatcher.onBackPressed()

        // Marked as read pages through the stand-in's list of the lessons this user has read.
        compose.onNodeWithText("Marked as read").performScrollTo().performClick()
        StandIn.awaitMain { compose.onAllNodesWithText("在饭馆").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("你好！").assertDoesNotExist()
    }
}
