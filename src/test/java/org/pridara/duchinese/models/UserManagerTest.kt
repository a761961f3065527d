package org.pridara.duchinese.models

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class UserManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun registrationGivesCredentialsThatLaterCallsCarry() {
        StandIn.use()
        val user = UserManager.getInstance(context)
        user.register()
        // Registered only once the server accepted the device call made with the new credentials.
        StandIn.awaitMain { user.isRegistered }
        assertNotNull(user.uuid)
        assertTrue(user.buildUserNode().toString().contains(user.token))
    }
}
