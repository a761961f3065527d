/*
 * Checks, under Robolectric with MediaSessionLink's shadows for the session, controller and
 * transport, that a paid ListenPlayer's lesson title shows in three places once playback starts:
 * the media session metadata, read through a MediaControllerCompat built on the service's token;
 * the title view; and the service's last foreground notification. It then follows the
 * notification's content intent to check that it targets MainActivity and sets the
 * FROM_AUDIO_NOTIFICATION extra.
 */
package listen

import android.app.Notification
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.ui.views.MainActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.MediaSessionLink

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp", shadows = [MediaSessionLink.Session::class, MediaSessionLink.Controller::class, MediaSessionLink.Transport::class])
class ListenSessionTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun theMediaSessionAndItsNotificationShowTheLessonTitle() {
        val listen = ListenPlayer(compose, paid = true)
        listen.awaitPlaying()
        // The session token and the notification are read only after awaitPlaying returns; the !!
        // fails the test if the service has no token yet.
        val session = MediaControllerCompat(listen.context, listen.service.sessionToken!!)
        assertEquals(listen.title, session.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals(listen.title, listen.text(R.id.title))
        val notification = shadowOf(listen.service).lastForegroundNotification
        assertEquals(listen.title, notification.extras.getString(Notification.EXTRA_TITLE))
        // Tapping it reopens the app on what is playing.
        val tap = shadowOf(notification.contentIntent).savedIntent
        // savedIntent is the Intent that Robolectric's shadow records inside the PendingIntent, so
        // its component and extras can be checked without sending it.
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra("org.pridara.duchinese.FROM_AUDIO_NOTIFICATION", false))
    }
}
