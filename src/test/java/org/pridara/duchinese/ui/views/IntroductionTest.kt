/*
 * Walks a fresh install through the introduction: the Compose "Get started" button, then the level
 * and option screens tapped through AppLauncher, then declining the offer. AppLauncher.next gives
 * the activity started after the introduction. The test then checks that UserManager holds a ready
 * user at beginner level, that the HSK setting is on, and that Home is shown. It also checks that
 * a discount offer is cached and counted down on Home.
 */
package org.pridara.duchinese.ui.views

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.cache.IntroductoryOfferCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.ui.views.AppLauncher.Companion.tap
import org.pridara.duchinese.models.AppPreferences
import org.pridara.duchinese.models.UserManager
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class IntroductionTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun freshInstallWalksTheIntroductionAndLandsOnHomeCountingDownTheOffer() {
        StandIn.use()
        val intro = AppLauncher.launch()
        compose.onNodeWithText("Get started").performClick()
        intro.tap(R.id.level_beginner, R.id.nextButton)
        intro.tap(R.id.option1, R.id.nextButton)
        intro.tap(R.id.noThanksButton)

        // The offer's screen (closed unpaid), then registration with the stand-in end the introduction, which starts the main screen.
        val main = AppLauncher.next(intro)
        val user = UserManager.getInstance(context)
        assertTrue(user.isReadyToUse)
        assertEquals("beginner", user.level)
        assertTrue(AppPreferences.requireInstance().isHskEnabled())
        compose.onNodeWithText("My Library").assertExists()
        // The stand-in's offer for this new install is cached and Home's banner counts it down.
        assertTrue(IntroductoryOfferCache.getInstance(context).readOffer()!!.isDiscount)
        val banner = main.findViewById<View>(R.id.limit_discount_offer)
        // The banner may not be shown at once, so the test waits for isShown before reading the
        // countdown. The countdown must match two digits each for hours, minutes and seconds, e.g.
        // 71:59:58.
        StandIn.awaitMain { banner.isShown }
        assertTrue(banner.findViewById<TextView>(R.id.remaining_time).text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
    }
}
