/*
 * Stores a lesson loaded through LessonRepository as a favourite or as a download. It then opens
 * FavoriteActivity or MarkedDownloadedActivity with Robolectric and reads the texts of the
 * screen's only RecyclerView. Each list must show its header, then the lesson's title. In the
 * saved list, tapping the lesson's row must start MarqueeActivity.
 */
package org.pridara.duchinese.ui.fragments.favorite

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.cache.FavoriteStore
import app.content.LessonRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.ui.views.download.MarkedDownloadedActivity
import org.pridara.duchinese.ui.views.favorite.FavoriteActivity
import org.pridara.duchinese.ui.views.marquee.MarqueeActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.texts
import testing.views

/** The saved and the downloaded lessons screens, opened by their intents, list the stand-in's lesson. */
@RunWith(RobolectricTestRunner::class)
class SavedListsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * setup drives the activity through create, start and resume, so its views exist when this
     * returns.
     */
    private fun open(screen: Class<out Activity>): Activity =
        Robolectric.buildActivity(screen, Intent(context, screen)).setup().get()

    @Test
    fun savedLessonsListTheBookmarkedLessonAndOpenIt() {
        StandIn.use()
        val lesson = StandIn.firstSuccess(LessonRepository.getInstance(context).loadLesson("101"))
        assertTrue(FavoriteStore.getInstance(context).addLessonFavorite(lesson))
        val activity = open(FavoriteActivity::class.java)
        val list = views(activity.window.decorView).filterIsInstance<RecyclerView>().single()
        // Robolectric does not lay out on its own; measuring with spec 0 (UNSPECIFIED) and laying
        // out at 1000 by 2000 pixels makes the list bind its rows.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Empty texts are dropped before comparing, so unset TextViews in a row do not count.
        assertEquals(listOf("Saved lessons", lesson.title), texts(list).filter { it.isNotEmpty() })
        // Child 0 is the header, so child 1 is the lesson's row.
        list.getChildAt(1).performClick()
        assertEquals(MarqueeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun downloadedLessonsListTheDownloadedLesson() {
        StandIn.use()
        val lesson = StandIn.firstSuccess(LessonRepository.getInstance(context).loadLesson("102"))
        // Only the listing is checked for downloads; nothing is tapped.
        assertTrue(FavoriteStore.getInstance(context).downloadLesson(lesson))
        val list = views(open(MarkedDownloadedActivity::class.java).window.decorView).filterIsInstance<RecyclerView>().single()
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals(listOf("Downloaded lessons", lesson.title), texts(list).filter { it.isNotEmpty() })
    }
}
