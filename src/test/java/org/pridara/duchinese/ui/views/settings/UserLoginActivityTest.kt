/*
 * Covers the login screen in three steps on one activity. A five-letter password is refused
 * locally, the forgot-password link opens UserWebActivity at the password-reset path, and the
 * right password signs in and shows a success dialog naming the email. Before the screen opens,
 * the user is signed up with password1, synced and signed out through StandIn.auth, so the login
 * has an existing account to find. A fresh account screen at the end confirms that the login left
 * the email on the account.
 */
package org.pridara.duchinese.ui.views.settings

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class UserLoginActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun shortPasswordIsRefusedHereAndAGoodLoginShowsTheAccountEmail() {
        val user = StandIn.registeredUser(context)
        val email = "login@example.com"
        assertEquals("ok", StandIn.signUp(user, email, "password1"))
        StandIn.sync(context)
        assertEquals("ok", StandIn.auth { user.signOut(it) })

        val login = Robolectric.buildActivity(UserLoginActivity::class.java, Intent(context, UserLoginActivity::class.java)).setup().get()
        login.findViewById<EditText>(R.id.email).setText(email)
        val password = login.findViewById<EditText>(R.id.password)
        password.setText("short")
        login.findViewById<View>(R.id.email_sign_in_button).performClick()
        // The sleep gives background work time to post before the looper is idled. Without it, the
        // progress and dialog checks below could pass only because a request had not yet answered.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(context.getString(R.string.error_invalid_password), password.error)
        // Refused before any request: no progress, no answer dialog.
        assertEquals(View.GONE, login.findViewById<View>(R.id.login_progress).visibility)
        // Null means no dialog has been shown at all in this test.
        assertNull(ShadowDialog.getLatestDialog())

        login.findViewById<View>(R.id.forgot_password).performClick()
        val forgot = shadowOf(login).nextStartedActivity
        assertEquals(UserWebActivity::class.java.name, forgot.component!!.className)
        // The reset page is passed in the "Url" extra and must end with users/password/new.
        assertTrue(forgot.getStringExtra("Url")!!.endsWith("users/password/new"))

        password.setText("password1")
        login.findViewById<View>(R.id.email_sign_in_button).performClick()
        // The success dialog appears only after the server answers, so the test waits for it
        // instead of idling once.
        StandIn.awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(context.getString(R.string.login_success_message, email),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        // Dismissing the success dialog is what finishes the login screen.
        StandIn.awaitMain { login.isFinishing }

        val account = Robolectric.buildActivity(UserAccountActivity::class.java, Intent(context, UserAccountActivity::class.java)).setup().get()
        assertEquals(email, account.findViewById<TextView>(R.id.email_text).text.toString())
    }
}
