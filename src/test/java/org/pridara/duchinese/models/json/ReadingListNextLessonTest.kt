package org.pridara.duchinese.models.json

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.content.LessonRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class ReadingListNextLessonTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aSingleLessonListFetchesTheNextUnreadLesson() {
        StandIn.use()
        val lesson: ListDocument = StandIn.firstSuccess(LessonRepository.getInstance(context).loadLesson("101"))

        // Lesson 101 opened alone: nothing follows it in the list until the server recommends one.
        val readingList = ReadingList.readingList(lesson, false)
        assertNull(readingList.nextLesson)
        var fetched = false
        readingList.setListener { fetched = true }
        readingList.startFetchNextLesson(context)
        StandIn.awaitMain { fetched }
        // Nothing read yet: the oldest unread newbie lesson after 101 is 102 (first chapter of course 201).
        assertEquals("102", readingList.nextLesson.identifier)
        assertEquals("我的家", readingList.nextLesson.title)
        // Moving on makes it the current lesson.
        readingList.next()
        assertEquals("102", readingList.currentLesson.identifier)
    }
}
