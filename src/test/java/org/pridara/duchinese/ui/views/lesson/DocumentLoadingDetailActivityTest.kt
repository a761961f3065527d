/*
 * Checks that a saved word opens its lesson at the sentence it came from.
 * DocumentLoadingDetailActivity receives the word's id and finishes after starting another
 * activity. That started intent builds MarqueeActivity, which must show the sentence's translation
 * once its pages exist.
 */
package org.pridara.duchinese.ui.views.lesson

import android.app.Application
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.ui.views.dictionary.DictionaryActivity
import org.pridara.duchinese.ui.views.marquee.MarqueeActivity
import org.pridara.duchinese.ui.views.marquee.MarqueeView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import testing.SavedWords
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentLoadingDetailActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aSavedWordOpensItsLessonAtItsSentence() {
        StandIn.use()
        // Every MediaPlayer source reports a 7500 ms duration and no preparation delay, so any
        // audio the reader prepares under Robolectric gets a duration.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(7500, 0) }
        // 爱, saved from the third sentence of lesson 102; the dictionary opens its lesson like this.
        val word = SavedWords.save(context, "102", "爱").single()
        val intent = Intent(context, DocumentLoadingDetailActivity::class.java)
            .putExtra(DictionaryActivity.wordIdExtra, word.dbId)
        val loading = Robolectric.buildActivity(DocumentLoadingDetailActivity::class.java, intent).setup().get()
        StandIn.awaitMain { loading.isFinishing }
        val reader = Robolectric.buildActivity(MarqueeActivity::class.java,
            shadowOf(context as Application).nextStartedActivity).setup().get()
        // The translation is read only after the MarqueeView reports at least one page, so the
        // check does not run against an unfilled reader.
        StandIn.awaitMain { reader.findViewById<MarqueeView>(R.id.marqueeView).pageCount > 0 }
        assertEquals("I love my family.", reader.findViewById<TextView>(R.id.marquee_translation_primary).text.toString())
    }
}
