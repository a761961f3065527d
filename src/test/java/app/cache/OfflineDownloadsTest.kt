/*
 * Downloads one standalone lesson and one course through FavoriteStore, waits until MediaCache
 * holds every file, and checks the stored CRD, vocabulary and audio against their sources. It then
 * deletes two audio files and checks that resumeDownloads fetches them again. complete is the
 * shared readiness check for both waits.
 */
package app.cache

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.content.LessonRepository
import app.content2.MediaCache
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class OfflineDownloadsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun downloadedLessonAndCourseReadOfflineAndResumeFinishesWhatIsMissing() {
        StandIn.use()
        val repository = LessonRepository.getInstance(context)
        val lesson = StandIn.firstSuccess(repository.loadLesson("101"))
        val course = StandIn.firstSuccess(repository.loadCollection("201"))
        val lessons = StandIn.firstSuccess(repository.loadLessons(course))
        val store = FavoriteStore.getInstance(context)
        val media = MediaCache.getInstance(context)
        // A standalone lesson keeps its image too; a course keeps its own image and its lessons' files.
        val complete = { media.isDocumentComplete(lesson, true) && media.hasCollectionImage(course) &&
            lessons.all { media.isDocumentComplete(it, false) } }
        assertTrue(store.downloadLesson(lesson))
        assertTrue(store.downloadCourse(course, lessons))
        StandIn.awaitMain(done = complete)
        assertTrue(store.isLessonDownloaded(lesson) && store.isCourseDownloaded(course))
        assertEquals(File("stubs/server/data/lessons/101.crd.json").readText(), media.readCrd("101"))
        assertEquals(File("stubs/server/data/lessons/101.vocabulary.json").readText(), media.readJson("101"))
        assertArrayEquals(URL(lesson.audioUrl).readBytes(), media.readAudioBytes("101"))
        // The identifiers are sorted, so the check does not depend on the order the store returns
        // documents in.
        assertEquals(listOf("102", "103"), store.collectionDocuments(course).map { it.identifier }.sorted())

        // Stopped before two audio files arrived (one lesson alone, one in the course): the start-up
        // resume fetches what is missing and keeps every other downloaded file.
        for (id in listOf("101", "103")) assertTrue(File(media.getAudioUri(id).path!!).delete())
        assertFalse(complete())
        store.resumeDownloads()
        StandIn.awaitMain(done = complete)
        // lessons[1] is lesson 103, in the order loadLessons returns; its audio must match the
        // source byte for byte.
        assertArrayEquals(URL(lessons[1].audioUrl).readBytes(), media.readAudioBytes("103"))
    }
}
