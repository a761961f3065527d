package org.pridara.duchinese.ui.views

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.cache.IntroductoryOfferCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.models.UserManager
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class IntroductoryOfferActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun theStandInsOfferIsReadAndTheScreenClosesWithoutAStore() {
        // Opened first, as after a restart: the offer screen is the first to read the cache.
        val closed = Robolectric.buildActivity(IntroductoryOfferActivity::class.java,
            Intent(context, IntroductoryOfferActivity::class.java)).setup().get()
        StandIn.awaitMain { closed.isFinishing }

        // As at start: the device (its id set, as on every device) registers and fetches the offer
        // that the stand-in works out for it.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "offer-device")
        val user = StandIn.registeredUser(context)
        user.fetchIntroductoryOffer()
        StandIn.awaitMain { IntroductoryOfferCache.getInstance(context).readOffer() != null }
        val offer = IntroductoryOfferCache.getInstance(context).readOffer()!!
        assertTrue(offer.isDiscount)
        assertEquals(50.0, offer.offerPercentage, 0.0)
        assertTrue(offer.remainingTime in 71 * 3600L..72 * 3600L)

        val activity = Robolectric.buildActivity(IntroductoryOfferActivity::class.java,
            Intent(context, IntroductoryOfferActivity::class.java)).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingProgressBar).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.startTrialButton).visibility)
        // No store answers here: billing is unavailable and the screen closes unpaid.
        StandIn.awaitMain { activity.isFinishing }
        assertFalse(UserManager.isSubscribed(context))
    }
}
