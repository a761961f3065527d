/*
 * Plays lesson 101's one-minute audio as a subscriber and checks three controls. The 30-second
 * skip moves the position, repeat-one restarts the track at its end, and "Read" opens the reader
 * at the current position with autoplay on. Time passes only when play idles the main looper, so
 * every position check follows a call to it.
 */
package listen

import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.toRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.pridara.duchinese.ui.screens.marquee.MarqueeRoute
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.MediaSessionLink

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp", shadows = [MediaSessionLink.Session::class, MediaSessionLink.Controller::class, MediaSessionLink.Transport::class])
class ListenPlaybackTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun playsSkips30SecondsAndRepeatsOneTrack() {
        val listen = ListenPlayer(compose, paid = true)
        listen.awaitPlaying()
        // After three seconds of looper time, the test requires at least 2 seconds, which allows
        // for playback starting late.
        listen.play(3)
        val position = listen.seconds()
        assertTrue(position >= 2)
        listen.view(R.id.backgroundSkip30).performClick()
        listen.play(1)
        // The skip adds 30 seconds. For example, from 2 the position must land between 32 and 34.
        assertTrue(listen.seconds() in position + 30..position + 32)
        // Repeat: none -> all -> one; the next skip lands on the end and the track starts again.
        repeat(2) { listen.view(R.id.repeatLayout).performClick() }
        listen.view(R.id.backgroundSkip30).performClick()
        listen.play(2)
        // From about 33 seconds, a 30-second skip passes the 60-second end, and repeat-one
        // restarts the track, so the position falls below 3.
        assertTrue(listen.seconds() < 3)
        // The lock being selected shows that the track is still playing after the restart.
        assertTrue(listen.view(R.id.lock).isSelected)
        // "Read" opens the reader at the position, playing on.
        listen.view(R.id.save).performClick()
        compose.waitUntil(15_000) { listen.nav.currentDestination?.hasRoute<MarqueeRoute>() == true }
        val reader = listen.nav.currentBackStackEntry!!.toRoute<MarqueeRoute>()
        assertEquals(true, reader.openSettings.autoplay)
        // The start time is in milliseconds and must fall within the 1-3 seconds reached after the
        // restart.
        assertTrue(reader.openSettings.startTime!! in 1000L..3000L)
    }
}
