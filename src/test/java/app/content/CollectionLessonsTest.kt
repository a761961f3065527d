package app.content

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.cache.CourseLessonCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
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

    private fun <T> firstSuccess(flow: Flow<Resource<T>>): T {
        var data: T? = null
        // Collected as the screens collect it (the flow stays open for later answers).
        val job = CoroutineScope(Dispatchers.IO).launch { flow.collect { if (it is Resource.Success && data == null) data = it.data } }
        StandIn.awaitMain { data != null }
        job.cancel()
        return data!!
    }

    @Test
    fun aCollectionAndItsLessonsLandInTheCourseLessonCache() {
        StandIn.use()
        val repository = LessonRepository.getInstance(context)
        val course = firstSuccess(repository.loadCollection("201"))
        assertEquals("Everyday Chinese", course.title)
        assertEquals(CRCollection.Type.COURSE, course.type)
        val cache = CourseLessonCache.getInstance(context)!!
        assertNull(cache.getDocuments(course.type, course.identifier))

        val lessons = firstSuccess(repository.loadLessons(course))
        assertEquals(listOf("102", "103"), lessons.map { it.identifier })
        // The fetched lessons are stored under the collection and read back without the server.
        StandIn.awaitMain { cache.getDocuments(course.type, course.identifier) != null }
        assertEquals(listOf("102", "103"), cache.getDocuments(course.type, course.identifier)!!.map { it.identifier })
        val now = repository.loadLessonsNow(course)
        assertEquals(listOf("102", "103"), (now as Resource.Success).data.map { it.identifier })
    }
}
