/*
 * Loads course 201 and its lessons through LessonRepository and checks that the lessons are stored
 * in CourseLessonCache under the collection's type and identifier. The cache starts empty and
 * fills after loadLessons. loadLessonsNow then returns a Success holding lessons 102 and 103 in
 * that order.
 */
package app.content

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.cache.CourseLessonCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.models.json.CRCollection
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class CollectionLessonsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aCollectionAndItsLessonsLandInTheCourseLessonCache() {
        StandIn.use()
        val repository = LessonRepository.getInstance(context)
        val course = StandIn.firstSuccess(repository.loadCollection("201"))
        assertEquals("Everyday Chinese", course.title)
        assertEquals(CRCollection.Type.COURSE, course.type)
        val cache = CourseLessonCache.getInstance(context)!!
        assertNull(cache.getDocuments(course.type, course.identifier))

        val lessons = StandIn.firstSuccess(repository.loadLessons(course))
        assertEquals(listOf("102", "103"), lessons.map { it.identifier })
        // The fetched lessons are stored under the collection and read back without the server.
        StandIn.awaitMain { cache.getDocuments(course.type, course.identifier) != null }
        assertEquals(listOf("102", "103"), cache.getDocuments(course.type, course.identifier)!!.map { it.identifier })
        // loadLessonsNow returns a Resource directly; the cast fails if it is anything but
        // Success.
        val now = repository.loadLessonsNow(course)
        assertEquals(listOf("102", "103"), (now as Resource.Success).data.map { it.identifier })
    }
}
