/*
 * Drives the View-based lesson screens under Robolectric. Each test builds an intent and starts
 * the activity through open or Robolectric.buildActivity. It then reads the texts of the screen's
 * first RecyclerView through listed, which keeps waiting until an expected title appears.
 * firstLesson chains two screens: it opens the newbie list, clicks its second child and opens
 * whatever activity that click started. The class config sets a tall screen and installs the
 * MediaSessionLink shadows, so the listen test's player and PlaybackService exchange commands and
 * metadata.
 */
package org.pridara.duchinese.ui.views.lesson

import android.app.Activity
import android.app.SearchManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.media.MediaBrowserService
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.cache.ReadStore
import app.content2.Source
import app.net.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.services.PlaybackService
import org.pridara.duchinese.ui.views.course.CourseActivity
import org.pridara.duchinese.ui.views.read.MarkedReadActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.MediaSessionLink
import testing.StandIn
import testing.texts
import testing.views

/** The View-era lesson screens, each opened by its intent, show the stand-in's lessons. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp", shadows = [MediaSessionLink.Session::class, MediaSessionLink.Controller::class, MediaSessionLink.Transport::class])
class LessonScreensTest {
    /**
     * The application context, used to build every intent and passed to the store, user and sync
     * calls.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The activity class is read from the intent's component name, so the intent must be explicit.
     * setup() runs create, start and resume and makes the activity visible before get returns it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** The texts of the screen's list once [text] is among them. */
    private fun listed(activity: Activity, text: String): List<String> {
        // Written inside the wait's condition, so the returned list is the snapshot from the check
        // that found text.
        var shown = emptyList<String>()
        StandIn.awaitMain {
            // Takes the first RecyclerView in view-tree order. The list is measured and laid out
            // by hand on every check in a 1000x2000 box, because rows bound after the data arrives
            // only become children once layout runs. measure(0, 0) passes unspecified specs.
            val list = views(activity.window.decorView).filterIsInstance<RecyclerView>().first()
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            // Blank labels are dropped. For example, the newbie list gives ["Newbie lessons",
            // "你好！", "我的家"], with the list's own title first.
            shown = texts(list).filter { it.isNotEmpty() }
            text in shown
        }
        return shown
    }

    private fun newbieLessons(): Activity {
        StandIn.use()
        // The URL is built on ApiClient.baseUrl, so the list fetches from whatever base the client
        // holds after StandIn.use().
        return open(Intent(context, LessonListActivity::class.java)
            .putExtra("org.pridara.duchinese.TITLE", "Newbie lessons")
            .putExtra("org.pridara.duchinese.URL", ApiClient.baseUrl + "api/v2/documents?level=newbie&order=oldest")
            .putExtra("org.pridara.duchinese.SHOW_FILTER", false))
    }

    /** The lesson screen that the list's first lesson opens. */
    private fun firstLesson(): Activity {
        val list = newbieLessons()
        // Waiting for "你好！" ensures the rows exist before the click. Child 1 is the first lesson
        // because child 0 holds the list's title row.
        listed(list, "你好！")
        views(list.window.decorView).filterIsInstance<RecyclerView>().first().getChildAt(1).performClick()
        // nextStartedActivity takes the intent the click started, which open then requires to be
        // explicit.
        return open(shadowOf(list).nextStartedActivity)
    }

    @Test
    fun lessonListShowsItsTitleAndTheLessonsOfItsUrl() {
        val activity = newbieLessons()
        assertEquals("Newbie lessons", activity.title)
        // The title row comes first, then the lessons oldest first, as the URL's order=oldest
        // asks.
        assertEquals(listOf("Newbie lessons", "你好！", "我的家"), listed(activity, "我的家"))
    }

    @Test
    fun studiedLessonsListTheLessonReadOnThisDevice() {
        // The lesson is marked read on this device before sync, so the studied list fetched
        // afterwards includes 我的家.
        StandIn.registeredUser(context)
        ReadStore.getInstance(context).markRead("102")
        StandIn.sync(context)
        val activity = open(Intent(context, MarkedReadActivity::class.java))
        assertEquals(listOf("Studied lessons", "我的家"), listed(activity, "我的家"))
    }

    @Test
    fun studiedLessonsComeBackAsTheyWereAfterASearchSavedItsResults() {
        StandIn.registeredUser(context)
        ReadStore.getInstance(context).markRead("102")
        StandIn.sync(context)
        // Built here instead of through open so that the controller is kept for saveInstanceState.
        val studied = Robolectric.buildActivity(MarkedReadActivity::class.java).setup()
        listed(studied.get(), "我的家")
        val saved = Bundle()
        // The studied screen's state is captured before any search screen exists.
        studied.saveInstanceState(saved)
        // A search opened above it saves its own results.
        val search = Robolectric.buildActivity(LessonSearchActivity::class.java, Intent(context, LessonSearchActivity::class.java)
            .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "小猫")).setup()
        listed(search.get(), "小猫找朋友（一）")
        // The search saves into its own bundle. The test then checks that this does not leak into
        // the studied screen's saved state.
        search.saveInstanceState(Bundle())
        // setup(saved) hands the bundle to the new activity's creation and restore. The restored
        // list must match the fresh one, not the search results.
        val restored = Robolectric.buildActivity(MarkedReadActivity::class.java).setup(saved).get()
        assertEquals(listOf("Studied lessons", "我的家"), listed(restored, "我的家"))
    }

    @Test
    fun searchShowsTheQueryAndTheLessonsThatMatchIt() {
        StandIn.use()
        val activity = open(Intent(context, LessonSearchActivity::class.java)
            .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "小猫"))
        // The search screen takes the query as its title.
        assertEquals("小猫", activity.title)
        // Membership rather than equality, so results beyond the two named titles do not fail the
        // test.
        assertTrue(listed(activity, "小猫找朋友（一）").containsAll(listOf("Search results", "小猫找朋友（二）")))
    }

    @Test
    fun courseFetchedByUrlListsItsLessons() {
        StandIn.use()
        // The course is fetched by URL. Its name becomes both the title row and the activity
        // title.
        val activity = open(CourseActivity.newIntentForUrl(context, "Everyday Chinese",
            ApiClient.baseUrl + "api/v2/courses/201", Source.UNKNOWN))
        assertEquals(listOf("Everyday Chinese", "我的家", "在饭馆"), listed(activity, "在饭馆"))
        assertEquals("Everyday Chinese", activity.title)
    }

    @Test
    fun lessonScreenShowsThePickedLesson() {
        val lesson = firstLesson()
        assertEquals("你好！", lesson.title)
        val texts = texts(lesson.window.decorView)
        assertTrue(texts.containsAll(listOf("你好！", "newbie")))
    }

    @Test
    fun listenPlaysTheLessonItWasOpenedFor() {
        // The system binds the player to the service.
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        // Robolectric does not bind services by itself. Registering the binder that onBind returns
        // makes a bindService call to PlaybackService's component receive it, which the listen
        // screen needs.
        shadowOf(context as android.app.Application).setComponentNameAndServiceForBindService(
            ComponentName(context, PlaybackService::class.java), service.onBind(Intent(MediaBrowserService.SERVICE_INTERFACE)))
        val lesson = firstLesson()
        lesson.findViewById<TextView>(R.id.button_listen).performClick()
        val listen = open(shadowOf(lesson).nextStartedActivity)
        // Waits up to 60_000 for the listen screen's title to read the lesson's title. That title
        // only arrives as metadata the session publishes through MediaSessionLink.
        StandIn.awaitMain(60_000) { listen.findViewById<TextView>(R.id.title)?.text?.toString() == "你好！" }
    }
}
