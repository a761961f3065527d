/*
 * Checks that a lesson's audio fetched through PendingTasks lands in the LessonCache entry keyed
 * by the lesson's identifier and audio fingerprint. It also checks that the entry holds the same
 * bytes the audio URL serves, and that the URL has no pending task once the download is done.
 */
package app.cache

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.content.LessonRepository
import app.net.DownloadTask
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class LessonAudioDownloadTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun lessonAudioFromTheServerLandsInItsLessonCacheEntry() {
        StandIn.use()
        val doc = StandIn.firstSuccess(LessonRepository.getInstance(context).loadLesson("101"))
        // The entry the player asks for when the lesson is not downloaded (LessonNavigator).
        val entry = LessonCache.getInstance(context)!!.audioEntry(doc.identifier, doc.audioFingerprint)
        assertFalse(entry.exists())
        // The listener sets one of these two flags. Any onFinished call counts as failure, and
        // awaitMain stops on either flag, so the wait ends either way.
        var downloaded: LessonCache.AudioEntry? = null
        var failed = false
        PendingTasks.load(doc.audioUrl, entry, object : DownloadTask.DownloadListener {
            override fun onProgress(progress: Float) {}
            override fun onFinished(cancelled: Boolean) { failed = true }
            override fun onDownloaded(result: LessonCache.AudioEntry) { downloaded = result }
        })
        StandIn.awaitMain { downloaded != null || failed }
        assertTrue(downloaded!!.exists())
        // Once onDownloaded has fired, the task for this URL must already be gone from
        // PendingTasks.
        assertFalse(PendingTasks.hasTask(doc.audioUrl))
        assertArrayEquals(URL(doc.audioUrl).readBytes(), downloaded!!.openStream().use { it.readBytes() })
    }
}
