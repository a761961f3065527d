package listen

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.service.media.MediaBrowserService
import android.view.View
import android.widget.TextView
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import app.content.LessonRepository
import java.time.Duration
import org.pridara.duchinese.R
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.models.json.Content
import org.pridara.duchinese.services.PlaybackService
import org.pridara.duchinese.services.storage.SessionStore
import org.pridara.duchinese.ui.fragments.home.HomeFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import testing.StandIn

/**
 * Listen opened on the stand-in's lesson 101 as the lesson detail's Listen button opens it, with
 * the player connected to PlaybackService. Robolectric's MediaPlayer plays the audio as one minute
 * long. Needs MediaSessionLink's shadows.
 */
class ListenPlayer(paid: Boolean) {
    val context = ApplicationProvider.getApplicationContext<Application>()
    val service: PlaybackService
    val title: String
    private val root: View

    init {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        StandIn.use()
        if (paid) {
            StandIn.reportPaid()
            // The Home tab loads my_page and records the answer.
            val home = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            home.supportFragmentManager.beginTransaction().add(android.R.id.content, HomeFragment()).commitNow()
            StandIn.awaitMain(60_000) { UserManager.isSubscribed(context) }
        }
        val doc = StandIn.firstSuccess(LessonRepository.getInstance(context).loadLesson("101"))
        title = doc.title
        SessionStore.getInstance(context).save(SessionStore.Entry.Section, Content.DocumentsSection("Single Lesson", listOf(doc)))
        // The system binds the player to the service.
        service = Robolectric.buildService(PlaybackService::class.java).create().get()
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, PlaybackService::class.java),
            service.onBind(Intent(MediaBrowserService.SERVICE_INTERFACE)))
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .apply { get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }.setup().get()
        activity.setContent {
            ListenScreen(ListenViewModel(context, ItemModel(doc, ItemModel.ItemType.SINGLE_LESSON, null)), {}, { _, _, _, _, _ -> }, { _, _ -> })
        }
        // The lock is enabled once the player is connected.
        StandIn.awaitMain(60_000) { activity.findViewById<View>(R.id.lock)?.isEnabled == true }
        root = activity.findViewById<View>(R.id.lock).rootView
    }

    fun view(id: Int): View = root.findViewById(id)

    fun text(id: Int) = (view(id) as TextView).text.toString()

    /** The position the player shows. */
    fun seconds() = text(R.id.currentPosition).split(":").let { it[0].toInt() * 60 + it[1].toInt() }

    /** Waits for the lesson's audio to arrive and play: subscribers' playback starts on opening. */
    fun awaitPlaying() = StandIn.awaitMain(60_000) { view(R.id.lock).isSelected && text(R.id.length) == "01:00" }

    fun play(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
