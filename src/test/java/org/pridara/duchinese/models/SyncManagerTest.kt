/*
 * Checks a round trip of user data through sync. Each local store gets one item: a word saved from
 * lesson 101's CRD file, a favourite, a read mark, a rating, a weekly goal with one met week, and
 * a study session. One sync uploads them all, and sign-out must empty the local copies. After
 * logging in again and syncing, every item must come back from the server. savedWords reads the
 * simplified_hanzi column of every saved word straight from the content provider.
 */
package org.pridara.duchinese.models

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.cache.FavoriteStore
import app.cache.RatingStore
import app.cache.ReadStatisticsStore
import app.cache.ReadStore
import app.cache.ReadingSessionSync
import app.cache.StudySessionStore
import app.cache.UserPreferenceStore
import app.cache.WeeklyGoalSync
import app.cache.WordRepository
import db.MarqueeDocument
import db.Rating
import org.pridara.duchinese.models.json.ListDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Rows are pulled by generateSequence until moveToNext returns false; use closes the cursor
     * even if a read throws.
     */
    private fun savedWords(): List<String> =
        context.contentResolver.query(CoreWord.WordColumns.CONTENT_URI, arrayOf("simplified_hanzi"), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun userDataReachesServerAndComesBackOnAnotherSignIn() {
        val user = StandIn.registeredUser(context)
        assertEquals("ok", StandIn.signUp(user, "sync@example.com"))

        // The path is resolved from the test run's working directory; the !! fails the test if the
        // file does not parse.
        val document = MarqueeDocument.parse(File("stubs/server/data/lessons/101.crd.json").readText(), false)!!
        // The reader sets these from the lesson it opened, not from the CRD.
        document.identifier = "101"
        document.title = "Hello"
        document.level = "newbie"
        assertTrue(WordRepository.getInstance(context).insertWord(0, document))
        val lesson = ListDocument("102", "Numbers", level = "newbie")
        assertTrue(FavoriteStore.getInstance(context).addLessonFavorite(lesson))
        ReadStore.getInstance(context).markRead("103")
        assertTrue(RatingStore.getInstance(context).setLessonRating(lesson, 4))
        // A goal of one reading day a week, set three weeks ago and met two weeks ago: the server
        // records that week's achievement.
        val today = LocalDate.now(ZoneOffset.UTC)
        UserPreferenceStore.getInstance(context).putLocalPreference("weekly_reading_goal", "1|${today.minusWeeks(3)}")
        ReadingSessionSync.getInstance().save(context, UserReadingSession(UUID.randomUUID().toString(), false, today.minusWeeks(2).toString()))
        StudySessionStore.from(context).saveSession(StudySession(documentId = "104", listDocument = ListDocument("104", "Colours", level = "newbie")))
        // This sync has to run before sign-out, or nothing would be on the server to come back
        // later.
        StandIn.sync(context)

        // Signing out clears the local user data, as on a fresh device.
        assertEquals("ok", StandIn.auth { user.signOut(it) })
        assertEquals(emptyList<String>(), savedWords())
        assertFalse(FavoriteStore.getInstance(context).isLessonFavorite(lesson))
        assertFalse(ReadStore.getInstance(context).isRead("103"))
        assertEquals(emptyList<StudySession>(), StudySessionStore.from(context).getAllSessions())
        // Ratings outlive a sign-out; a second install starts without them.
        context.contentResolver.delete(Rating.RatingContract.CONTENT_URI, null, null)
        // The goal preference is already gone after sign-out, unlike ratings, so no delete is
        // needed for it.
        assertEquals(null, UserPreferenceStore.getInstance(context).getValue("weekly_reading_goal"))

        assertEquals("ok", StandIn.auth { user.login("sync@example.com", "secret1", it) })
        StandIn.sync(context)
        // Exactly one word comes back: 你好, the simplified form of the single word inserted before
        // sign-out.
        assertEquals(listOf("你好"), savedWords())
        assertTrue(FavoriteStore.getInstance(context).isLessonFavorite(lesson))
        assertTrue(ReadStore.getInstance(context).isRead("103"))
        assertEquals(4, RatingStore.getInstance(context).getLessonRating(lesson))
        assertEquals("1|${today.minusWeeks(3)}", UserPreferenceStore.getInstance(context).getValue("weekly_reading_goal"))
        assertEquals(listOf("104"), StudySessionStore.from(context).getAllSessions().map { it.documentId })
        // Weeks before now: the one achievement recorded two weeks ago must come back from the
        // server.
        assertEquals(1, WeeklyGoalSync.getInstance().queryWeeksBefore(context, Date()).size)
        // A lessonCount of 1 matches the single lesson, 103, marked read before sign-out.
        assertEquals(1, ReadStatisticsStore.getInstance(context).load().lessonCount)
    }
}
