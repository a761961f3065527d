/*
 * Opens Listen through ListenPlayer for an unpaid user and checks the lock. Tapping it shows
 * LessonLockedDialog with the premium title, playback stays stopped, and the dialog's yes button
 * starts SubscriptionActivity. ListenPlayer needs the MediaSessionLink shadows and the tall screen
 * set on the class.
 */
package listen

import android.view.View
import android.widget.TextView
import lesson.LessonLockedDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.ui.views.subscription.SubscriptionActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testing.MediaSessionLink

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp", shadows = [MediaSessionLink.Session::class, MediaSessionLink.Controller::class, MediaSessionLink.Transport::class])
class ListenLockTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun unpaidListenShowsTheLockInsteadOfPlaying() {
        val listen = ListenPlayer(compose, paid = false)
        listen.view(R.id.lock).performClick()
        // getLatestDialog returns the most recently shown dialog, which is the one opened by the
        // lock tap.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is LessonLockedDialog && dialog.isShowing)
        assertEquals(listen.context.getString(R.string.listen_premium_info_title), dialog.findViewById<TextView>(R.id.title).text.toString())
        // The main looper runs two more seconds, yet the lock stays unselected and the position
        // stays 0, so nothing plays.
        listen.play(2)
        assertFalse(listen.view(R.id.lock).isSelected)
        assertEquals(0, listen.seconds())
        // Its "yes" leads to the subscription screen.
        dialog.findViewById<View>(R.id.button_yes).performClick()
        // The activity start is recorded on the shadow of the application context that
        // ListenPlayer uses.
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(listen.context).nextStartedActivity.component!!.className)
    }
}
