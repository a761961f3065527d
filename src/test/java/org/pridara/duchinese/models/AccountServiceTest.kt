/*
 * Runs account flows through StandIn on a registered device user. One test signs up with an email,
 * signs out, fails to log in with a wrong password, then logs in. The other deletes the account
 * and shows the same login is refused. Each auth call returns a string, "ok" or the server's
 * message, and hasEmail and email show whether the user is signed in.
 */
package org.pridara.duchinese.models

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class AccountServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun signUpThenSignInAndWrongPasswordGivesServersMessage() {
        val user = StandIn.registeredUser(context)
        val email = "reader@example.com"
        assertEquals("ok", StandIn.signUp(user, email))
        assertEquals(email, user.email)
        // Sign-up starts a sync; let it finish before signing out.
        StandIn.sync(context)

        assertEquals("ok", StandIn.auth { user.signOut(it) })
        assertFalse(user.hasEmail())

        // A wrong password leaves the user signed out, and the message comes back word for word as
        // the server gave it.
        assertEquals("Invalid email or password.", StandIn.auth { user.login(email, "wrong-password", it) })
        assertFalse(user.hasEmail())

        assertEquals("ok", StandIn.auth { user.login(email, "secret1", it) })
        assertEquals(email, user.email)
    }

    @Test
    fun deletingTheAccountSignsOutAndTheServerForgetsTheUser() {
        val user = StandIn.registeredUser(context)
        assertEquals("ok", StandIn.signUp(user, "gone@example.com"))
        StandIn.sync(context)

        assertEquals("ok", StandIn.auth { user.deleteAccount(it) })
        assertFalse(user.hasEmail())
        // The password that logged in after sign-up in the other test is refused here, so the
        // server kept no account for this email.
        assertEquals("Invalid email or password.", StandIn.auth { user.login("gone@example.com", "secret1", it) })
    }
}
