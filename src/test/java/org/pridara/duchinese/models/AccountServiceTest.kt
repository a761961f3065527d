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
        StandIn.use()
        val user = UserManager.getInstance(context)
        user.register()
        StandIn.awaitMain { user.isRegistered }
        val email = "reader@example.com"
        var result: String? = null

        user.signUp(email, "secret1", false, object : AccountService.SignUpCallback {
            override fun onSuccess() { result = "ok" }
            override fun onError(error: String?, emailError: String?, passwordError: String?) {
                result = "$error $emailError $passwordError"
            }
        })
        StandIn.awaitMain { result != null }
        assertEquals("ok", result)
        assertEquals(email, user.email)
        // Sign-up starts a sync; let it finish before signing out.
        var synced = false
        SyncManager.getInstance(context).sync { synced = true }
        StandIn.awaitMain { synced }

        val auth = object : AccountService.AuthCallback {
            override fun onSuccess() { result = "ok" }
            override fun onError(error: String?) { result = error }
        }
        result = null
        user.signOut(auth)
        StandIn.awaitMain { result != null }
        assertEquals("ok", result)
        assertFalse(user.hasEmail())

        result = null
        user.login(email, "wrong-password", auth)
        StandIn.awaitMain { result != null }
        assertEquals("Invalid email or password.", result)
        assertFalse(user.hasEmail())

        result = null
        user.login(email, "secret1", auth)
        StandIn.awaitMain { result != null }
        assertEquals("ok", result)
        assertEquals(email, user.email)
    }

    @Test
    fun deletingTheAccountSignsOutAndTheServerForgetsTheUser() {
        StandIn.use()
        val user = UserManager.getInstance(context)
        user.register()
        StandIn.awaitMain { user.isRegistered }
        var result: String? = null
        user.signUp("gone@example.com", "secret1", false, object : AccountService.SignUpCallback {
            override fun onSuccess() { result = "ok" }
            override fun onError(error: String?, emailError: String?, passwordError: String?) { result = error }
        })
        StandIn.awaitMain { result != null }
        var synced = false
        SyncManager.getInstance(context).sync { synced = true }
        StandIn.awaitMain { synced }
        val auth = object : AccountService.AuthCallback {
            override fun onSuccess() { result = "ok" }
            override fun onError(error: String?) { result = error }
        }

        result = null
        user.deleteAccount(auth)
        StandIn.awaitMain { result != null }
        assertEquals("ok", result)
        assertFalse(user.hasEmail())

        result = null
        user.login("gone@example.com", "secret1", auth)
        StandIn.awaitMain { result != null }
        assertEquals("Invalid email or password.", result)
    }
}
