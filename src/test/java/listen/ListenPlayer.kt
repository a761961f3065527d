package listen

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.service.media.MediaBrowserService
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.test.core.app.ApplicationProvider
import app.content.LessonRepository
import java.time.Duration
import org.pridara.duchinese.R
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.services.PlaybackService
import org.pridara.duchinese.ui.views.AppLauncher.Companion.openFromRead
import org.pridara.duchinese.ui.views.AppLauncher.Companion.openMain
import org.pridara.duchinese.ui.views.AppLauncher.Companion.rootNav
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import testing.StandIn

/**
 * Listen opened on the stand-in's lesson 101 from its lesson detail's Listen button, the lesson
 * tapped on MainActivity's Read tab, with the player connected to PlaybackService. Robolectric's
 * MediaPlayer plays the audio as one minute long. Needs MediaSessionLink's shadows and a screen
 * 1000dp high.
 */
class ListenPlayer(compose: ComposeTestRule, paid: Boolean) {
    val context = ApplicationProvider.getApplicationContext<Application>()
    val service: PlaybackService
    val title: String
    val nav: NavHostController
    private val root: View

    init {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        StandIn.use()
        if (paid) StandIn.reportPaid()
        val doc = StandIn.firstSuccess(LessonRepository.getInstance(context).loadLesson("101"))
        title = doc.title
        // The system binds the player to the service.
        service = Robolectric.buildService(PlaybackService::class.java).create().get()
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, PlaybackService::class.java),
            service.onBind(Intent(MediaBrowserService.SERVICE_INTERFACE)))
        // The Home tab loads my_page and records the answer.
        val main = compose.openMain()
        if (paid) StandIn.awaitMain(60_000) { UserManager.isSubscribed(context) }
        compose.openFromRead(title, main = main)
        nav = main.rootNav
        // The Listen button acts once the lesson has loaded, its synopsis showing.
        compose.waitUntil(60_000) { compose.onAllNodesWithText(doc.synopsis!!).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(context.getString(R.string.content_button_listen)).performClick()
        // The test rule's clock runs the screens; then the looper runs the player, whose lock is
        // enabled once it is connected.
        compose.waitUntil(60_000) { main.findViewById<View>(R.id.lock) != null }
        StandIn.awaitMain(60_000) { main.findViewById<View>(R.id.lock).isEnabled }
        root = main.findViewById<View>(R.id.lock).rootView
    }

    fun view(id: Int): View = root.findViewById(id)

    fun text(id: Int) = (view(id) as TextView).text.toString()

    /** The position the player shows. */
    fun seconds() = text(R.id.currentPosition).split(":").let { it[0].toInt() * 60 + it[1].toInt() }

    /** Waits for the lesson's audio to arrive and play: subscribers' playback starts on opening. */
    fun awaitPlaying() = StandIn.awaitMain(60_000) { view(R.id.lock).isSelected && text(R.id.length) == "01:00" }

    fun play(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
