/*
 * Checks that settings changed on a registered user reach StandIn's server, and that the
 * introductory offer fetched afterwards is stored on the user. The app cannot read the settings
 * back, so serverSettings reaches into StubServer by reflection. It follows the private accounts
 * field, then that object's devices map keyed by uuid, then the device's settings JSON. The test
 * polls with awaitMain until the new level arrives, then checks the other field.
 */
package org.pridara.duchinese.models

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.fasterxml.jackson.databind.JsonNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.stub.StubServer
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class UserSettingsSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The settings the stand-in keeps for a device (the app has no read-back of them). */
    private fun serverSettings(uuid: String): JsonNode? {
        // Reads a field declared on o's own class, private or not; getDeclaredField does not find
        // inherited fields.
        fun field(o: Any, name: String): Any? =
            o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        val accounts = StubServer::class.java.getDeclaredField("accounts")
            .apply { isAccessible = true }.get(StandIn.server)!!
        // Gives null while the server does not know the device yet, so the polling condition stays
        // false instead of throwing.
        val device = (field(accounts, "devices") as Map<*, *>)[uuid] ?: return null
        return field(device, "settings") as JsonNode
    }

    @Test
    fun changedSettingsReachTheServerAndTheOfferIsStored() {
        // Every device has one; the offer runs from the first registration of this vendor id.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val user = StandIn.registeredUser(context)

        user.setTraditionalHanzi(true)
        user.setLevel("intermediate") // resets the sync flag and calls syncUser()
        StandIn.awaitMain { serverSettings(user.uuid)?.path("level")?.asText() == "intermediate" }
        // asText turns the stored true flag into "1".
        assertEquals("1", serverSettings(user.uuid)!!.path("traditional_hanzi").asText())
        assertEquals("intermediate", user.level)

        user.fetchIntroductoryOffer()
        StandIn.awaitMain { user.introductoryOffer != null }
        val offer = user.introductoryOffer!!
        assertEquals("du.subscription/p1y/introprice", offer.offerId)
        assertTrue(offer.isDiscount)
        assertEquals(50.0, offer.offerPercentage, 0.0)
        assertTrue(offer.shouldShow())
        // The remaining time is compared in seconds: 71 × 3600 = 255,600 up to 72 × 3600 =
        // 259,200, which leaves up to an hour for time already used.
        assertTrue(offer.remainingTime in 71 * 3600L..72 * 3600L)
    }
}
