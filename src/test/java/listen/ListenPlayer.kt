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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import app.content.LessonRepository
import app.content2.Source
import app.dictionary.views.AppTheme
import app.downloads.ReaderUserLessonService
import app.navigation.lessonDetailNavigation
import app.navigation.navigateToLessonDetail
import app.navigation2.marqueeScreen
import java.time.Duration
import org.pridara.duchinese.R
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.services.PlaybackService
import org.pridara.duchinese.ui.fragments.home.HomeFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import testing.StandIn
import ui.navigation.NavigationContainer

/**
 * Listen opened on the stand-in's lesson 101 from its lesson detail's Listen button, in a NavHost of
 * the app's routes, with the player connected to PlaybackService. Robolectric's MediaPlayer plays
 * the audio as one minute long. Needs MediaSessionLink's shadows and a screen 1000dp high.
 */
class ListenPlayer(compose: ComposeTestRule, paid: Boolean) {
    val context = ApplicationProvider.getApplicationContext<Application>()
    val service: PlaybackService
    val title: String
    lateinit var nav: NavHostController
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
        // The system binds the player to the service.
        service = Robolectric.buildService(PlaybackService::class.java).create().get()
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, PlaybackService::class.java),
            service.onBind(Intent(MediaBrowserService.SERVICE_INTERFACE)))
        root = show(compose, ItemModel(doc, ItemModel.ItemType.SINGLE_LESSON, null, null, Source.UNKNOWN))
    }

    private fun show(compose: ComposeTestRule, lesson: ItemModel): View {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
            .apply { get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }.setup().get()
        activity.setContent { nav = lessonThenListen(lesson) }
        // The Listen button acts once the lesson has loaded, its synopsis showing.
        val synopsis = (lesson.item as ListDocument).synopsis!!
        compose.waitUntil(60_000) { compose.onAllNodesWithText(synopsis).fetchSemanticsNodes().isNotEmpty() }
        val listen = context.getString(R.string.content_button_listen)
        compose.onNodeWithText(listen).performClick()
        // The test rule's clock runs the screens; then the looper runs the player, whose lock is
        // enabled once it is connected.
        compose.waitUntil(60_000) { activity.findViewById<View>(R.id.lock) != null }
        StandIn.awaitMain(60_000) { activity.findViewById<View>(R.id.lock).isEnabled }
        return activity.findViewById<View>(R.id.lock).rootView
    }

    fun view(id: Int): View = root.findViewById(id)

    fun text(id: Int) = (view(id) as TextView).text.toString()

    /** The position the player shows. */
    fun seconds() = text(R.id.currentPosition).split(":").let { it[0].toInt() * 60 + it[1].toInt() }

    /** Waits for the lesson's audio to arrive and play: subscribers' playback starts on opening. */
    fun awaitPlaying() = StandIn.awaitMain(60_000) { view(R.id.lock).isSelected && text(R.id.length) == "01:00" }

    fun play(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}

@Composable
private fun lessonThenListen(lesson: ItemModel): NavHostController {
    val navController = rememberNavController()
    AppTheme {
        NavigationContainer(rootNavController = navController) {
            NavHost(navController, startDestination = "start") {
                composable("start") {}
                lessonDetailNavigation(navController, ReaderUserLessonService.getInstance(navController.context))
                registerListenScreen(navController)
                marqueeScreen(navController) {}
            }
        }
    }
    LaunchedEffect(Unit) { navController.navigateToLessonDetail(lesson, emptyArray(), true) }
    return navController
}
