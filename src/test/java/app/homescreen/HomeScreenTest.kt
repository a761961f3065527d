/*
 * Five Robolectric test classes start MainActivity through openMain after setting up state.
 * HomeScreenTest checks the promotion pager, the sign-up prompt and the settings links. Started
 * activities are not launched; their intents are read from the shadow's queue instead.
 * MyLibraryTest checks the Downloaded, Bookmarked and Marked as read lists. WeeklyGoalReminderTest
 * and NoReminderTest set the reminder days in the reminder dialog and inspect the alarms held by
 * the shadow AlarmManager. The helpers readAndSync and startedActivity are shared by these
 * classes.
 */
package app.homescreen

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager.widget.ViewPager
import app.cache.FavoriteStore
import app.cache.ReadStore
import app.weekly.formatWeekRange
import app.weekly.mondayOf
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.services.notifications.ReminderReceiver
import org.pridara.duchinese.ui.fragments.home.HomeFragment
import org.pridara.duchinese.ui.views.AppLauncher
import org.pridara.duchinese.ui.views.AppLauncher.Companion.openMain
import org.pridara.duchinese.ui.views.DeepLinkActivity
import org.pridara.duchinese.ui.views.guide.GuideActivity
import org.pridara.duchinese.ui.views.settings.UserSignUpActivity
import org.pridara.duchinese.ui.views.subscription.PromotionWebActivity
import org.pridara.duchinese.ui.views.subscription.SubscriptionActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.awaitNode

// One test a class: the app's singletons keep the Application of the test that made them.

/** A registered device without an account that has read [lesson], synced. */
private fun readAndSync(context: Context, lesson: String) {
    StandIn.registeredUser(context)
    ReadStore.getInstance(context).markRead(lesson)
    // The sync runs after markRead, so it follows the lesson's read state.
    StandIn.sync(context)
}

/**
 * nextStartedActivity takes the next intent off the shadow's queue, so each call consumes one.
 * component!! fails on an intent with no explicit component.
 */
private fun FragmentActivity.startedActivity() = shadowOf(this).nextStartedActivity.component!!.className

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun showsTheStandInsPromotionsTheSignUpPromptGuidesAndSettingsAndTheNewUsersPromotionOpensCourse201() {
        readAndSync(context, "101")

        val activity = compose.openMain()
        // single() fails unless exactly one HomeFragment is attached.
        val view = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single().requireView()
        val pager = view.findViewById<ViewPager>(R.id.promotionPager)
        // The adapter may be null or empty until promotions load, hence the 0 fallback while
        // polling.
        StandIn.awaitMain { (pager.adapter?.count ?: 0) > 0 }
        compose.waitForIdle()
        // Two promotions run today (the third ended), with a wrap page at each end.
        assertEquals(4, pager.adapter!!.count)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.promotion_view).visibility)
        // Only the pages the pager has laid out are children. toSet drops the titles the wrap
        // pages repeat.
        val pages = (0 until pager.childCount).map { pager.getChildAt(it) }
        val titles = pages.map { it.findViewById<TextView>(R.id.promotionTitle).text.toString() }
        assertEquals(setOf("New to Chinese?", "Reading challenge"), titles.toSet())
        // A promotion that is no deep link opens in the promotion web view.
        pages[titles.indexOf("Reading challenge")].performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(PromotionWebActivity::class.java.name, web.component!!.className)
        // The promotion's address travels in the "Url" extra.
        assertEquals("https://storyapp.example/challenge", web.getStringExtra("Url"))

        val prompt = view.findViewById<View>(R.id.sign_up_prompt_container)
        assertEquals(View.VISIBLE, prompt.visibility)
        prompt.findViewById<View>(R.id.button).performClick()
        // Each click is checked against the next queued intent, so the checks must follow the
        // clicks in order.
        assertEquals(UserSignUpActivity::class.java.name, activity.startedActivity())

        compose.onNodeWithText("App guide").performScrollTo().performClick()
        assertEquals(GuideActivity::class.java.name, activity.startedActivity())
        compose.onNodeWithText("My subscription").performScrollTo().performClick()
        assertEquals(SubscriptionActivity::class.java.name, activity.startedActivity())

        // The new users' promotion is an app link, which DeepLinkActivity hands on to the running MainActivity.
        pages[titles.indexOf("New to Chinese?")].performClick()
        val link = shadowOf(activity).nextStartedActivity
        // resolveActivity only checks that the link resolves to DeepLinkActivity; it starts
        // nothing.
        assertEquals(DeepLinkActivity::class.java.name, context.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        // The link is handed straight to the running activity's onNewIntent, just as
        // DeepLinkActivity would forward it.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, link)
        compose.awaitNode("Everyday Chinese")
    }
}

@RunWith(RobolectricTestRunner::class)
class MyLibraryTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aBookmarkedLessonIsListedDownloadedStaysClosedWhenUnpaidAndReadLessonsAreListed() {
        readAndSync(context, "103")
        // addLessonFavorite must report true, so that the bookmark list has 我的家 to show.
        assertTrue(FavoriteStore.getInstance(context).addLessonFavorite(ListDocument("102", "我的家", level = "newbie")))
        val activity = compose.openMain()

        compose.onNodeWithText("Downloaded").performScrollTo().performClick()
        // Without a subscription, Downloaded only shows the subscriber offer, which No thanks
        // dismisses.
        compose.onNodeWithText("For subscribers").assertExists()
        compose.onNodeWithText("No thanks").performClick()

        compose.onNodeWithText("Bookmarked").performScrollTo().performClick()
        compose.onNodeWithText("我的家").assertExists()
        // Back leaves the bookmark list before the next entry is opened.
        activity.onBackPressedDispatcher.onBackPressed()

        // Marked as read pages through the stand-in's list of the lessons this user has read.
        compose.onNodeWithText("Marked as read").performScrollTo().performClick()
        StandIn.awaitMain { compose.onAllNodesWithText("在饭馆").fetchSemanticsNodes().isNotEmpty() }
        // Only lesson 103 was marked read, so 你好！ must be absent from the list.
        compose.onNodeWithText("你好！").assertDoesNotExist()
    }
}

@RunWith(RobolectricTestRunner::class)
class WeeklyGoalReminderTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** 9:00 on the day [days] after today. */
    private fun nineOClock(days: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, days)
        set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    /** The box of a weekday in the reminder dialog (letters M T W T F S S, Monday first). */
    private fun tapWeekday(calendar: Calendar) {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (d + 5) % 7 puts Monday (2) at 0,
        // Saturday (7) at 5 and Sunday (1) at 6.
        val day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val letter = "MTWTFSS"[day].toString()
        // T and S each stand on two boxes, so the index counts the same letters before this day.
        // For Thursday (day 3), "MTW" holds one T, so the second T node is tapped.
        compose.onAllNodesWithText(letter)["MTWTFSS".take(day).count { it.toString() == letter }].performClick()
    }

    @Test
    fun aReminderOnChosenDaysArmsTheNextOneAndTheReceiverPostsIt() {
        // Without the granted permission the receiver's notification could not be checked.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.openMain()
        // Tapping the week's title opens the reminder dialog.
        compose.onNodeWithText(formatWeekRange(mondayOf(Date()))).performClick()
        // Days two and four from today are chosen; the alarm expected is the earlier one, at 9:00
        // two days on.
        val first = nineOClock(2)
        tapWeekday(first)
        tapWeekday(nineOClock(4))
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()

        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // !! fails if saving armed no alarm.
        val alarm = shadowOf(alarmManager).peekNextScheduledAlarm()!!
        assertEquals(first.timeInMillis, alarm.triggerAtTime)
        assertEquals(ReminderReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // The alarm goes off: the receiver posts the reminder and arms the next one.
        alarmManager.cancel(alarm.operation)
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        // "android.title" is the key Notification uses for its title extra.
        assertEquals("Time to read", posted.single().extras.getString("android.title"))
        // The clock has not moved, so the re-armed alarm lands on first again.
        assertEquals(first.timeInMillis, shadowOf(alarmManager).peekNextScheduledAlarm()!!.triggerAtTime)
    }
}

@RunWith(RobolectricTestRunner::class)
class NoReminderTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun noReminderStandsAtTheNextStart() {
        compose.openMain()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // The first start arms the every-day reminder; "No reminder" in the reminder dialog cancels it.
        assertEquals(ReminderReceiver::class.java.name, shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent.component!!.className)
        compose.onNodeWithText(formatWeekRange(mondayOf(Date()))).performClick()
        compose.onNodeWithText("No reminder").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        // Saving "No reminder" must leave no alarm scheduled.
        assertNull(alarms.peekNextScheduledAlarm())

        // A fresh launch must not re-arm the reminder, so the choice has to outlast the restart.
        AppLauncher.launch()
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
