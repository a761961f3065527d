package org.pridara.duchinese.models.json

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.content.LessonRepository
import app.content.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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
        var lesson: ListDocument? = null
        val job = CoroutineScope(Dispatchers.IO).launch {
            LessonRepository.getInstance(context).loadLesson("101").collect {
                if (it is Resource.Success) lesson = it.data
            }
        }
        StandIn.awaitMain { lesson != null }
        job.cancel()

        // Lesson 101 opened alone: nothing follows it in the list until the server recommends one.
        val readingList = ReadingList.readingList(lesson!!, false)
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
