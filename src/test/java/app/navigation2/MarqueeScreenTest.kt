package app.navigation2

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import app.content.LessonRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.SerializableDocumentOpenSettings
import org.pridara.duchinese.services.media.PlaybackSpeed
import org.pridara.duchinese.ui.views.marquee.MarqueeActivityFragment
import org.pridara.duchinese.ui.views.marquee.MarqueeView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class MarqueeScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Opens a stand-in lesson as the app does: its route in a NavHost with the app's marqueeScreen. */
    private fun openReader(lessonId: String): MarqueeActivityFragment {
        StandIn.use()
        // The device's decoder: the stand-in's lesson audio plays for 6.5 s.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(6500, 0) }
        val doc = StandIn.firstSuccess(LessonRepository.getInstance(context).loadLesson(lessonId))
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        val activity = controller.get().apply { setTheme(R.style.MarqueeTheme) }
        controller.setup()
        activity.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "home") {
                composable("home") {}
                marqueeScreen(nav) {}
            }
            LaunchedEffect(Unit) {
                nav.navigateToMarquee(ItemModel(doc, ItemModel.ItemType.SINGLE_LESSON, null),
                    openSettings = SerializableDocumentOpenSettings(0L, false, PlaybackSpeed.NORMAL))
            }
        }
        var fragment: MarqueeActivityFragment? = null
        StandIn.awaitMain {
            fragment = activity.supportFragmentManager.fragments.filterIsInstance<MarqueeActivityFragment>().firstOrNull()
            (fragment?.view?.findViewById<MarqueeView>(R.id.marqueeView)?.pageCount ?: 0) > 0
        }
        return fragment!!
    }

    /** The texts a view of the reader draws on the first page, in drawing order. */
    private fun MarqueeActivityFragment.drawnTexts(viewId: Int): List<String> {
        val canvas = Canvas()
        val view = requireView().findViewById<View>(viewId)
        view.draw(canvas)
        val pageWidth = requireView().findViewById<MarqueeView>(R.id.marqueeView).pageWidth
        return (0 until shadowOf(canvas).textHistoryCount).map { shadowOf(canvas).getDrawnTextEvent(it) }
            .filter { it.x < pageWidth }.map { it.text.toString() }
    }

    @Test
    fun aLessonOpensInTheReaderWithItsFirstSentence() {
        val reader = openReader("101")
        // 你好！ (Hello!), with the pinyin of its characters above them.
        assertEquals(listOf("你", "好", "！"), reader.drawnTexts(R.id.textView).take(3))
        assertEquals(listOf("nǐ", "hǎo"), reader.drawnTexts(R.id.pinyinView).take(2))
        assertEquals("Hello!", reader.requireView().findViewById<TextView>(R.id.marquee_translation_primary).text.toString())
    }
}
