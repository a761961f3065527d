/*
 * Runs the sign-up form twice with the same email. The first run creates the account, finishes the
 * form and starts UserSignUpSuccessfulActivity. After sync and sign-out, the second run must fail
 * with the server's message on the email field. The signUp helper fills every field, picks
 * radio_option_2, ticks the terms box and submits. It returns the activity without waiting, so
 * each caller waits for its own outcome.
 */
package org.pridara.duchinese.ui.views.settings

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class UserSignUpActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun signUp(email: String): UserSignUpActivity {
        val activity = Robolectric.buildActivity(UserSignUpActivity::class.java, Intent(context, UserSignUpActivity::class.java)).setup().get()
        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<EditText>(R.id.password).setText("password1")
        activity.findViewById<View>(R.id.radio_option_2).performClick()
        activity.findViewById<CheckBox>(R.id.terms_checkbox).isChecked = true
        activity.findViewById<View>(R.id.email_sign_in_button).performClick()
        return activity
    }

    @Test
    fun aNewEmailCreatesTheUserAndATakenOneShowsTheServersError() {
        val user = StandIn.registeredUser(context)
        val email = "new.reader@example.com"
        val first = signUp(email)
        // Finishing marks the request as done; only then is the started intent read.
        StandIn.awaitMain { first.isFinishing }
        val success = shadowOf(first).nextStartedActivity
        assertEquals(UserSignUpSuccessfulActivity::class.java.name, success.component!!.className)
        // The registered user object itself takes the new email.
        assertEquals(email, user.email)
        // The success screen is built from the exact intent the form started, so the email it
        // shows comes from that intent.
        val done = Robolectric.buildActivity(UserSignUpSuccessfulActivity::class.java, success).setup().get()
        assertEquals(context.getString(R.string.sign_up_success_message, email), done.findViewById<TextView>(R.id.account_text).text.toString())

        StandIn.sync(context)
        assertEquals("ok", StandIn.auth { user.signOut(it) })
        val second = signUp(email)
        val emailField = second.findViewById<EditText>(R.id.email)
        // The error is set only once the server answers, and its text is shown as the server sent
        // it.
        StandIn.awaitMain { emailField.error != null }
        assertEquals("Email has already been taken", emailField.error.toString())
    }
}
