/*
 * Signs up StandIn's registered user with an email, syncs, then opens the account screen and
 * checks that the email is shown. The test signs out through the confirmation dialog and waits for
 * the signed-out message. It then checks that the local user has no email and that dismissing the
 * message finishes the screen.
 */
package org.pridara.duchinese.ui.views.settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class UserAccountActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun signingOutClearsTheLocalAccount() {
        val user = StandIn.registeredUser(context)
        val email = "leaving@example.com"
        assertEquals("ok", StandIn.signUp(user, email))
        // Sync after sign-up so that the account screen has the email to show.
        StandIn.sync(context)

        val account = Robolectric.buildActivity(UserAccountActivity::class.java, Intent(context, UserAccountActivity::class.java)).setup().get()
        assertEquals(email, account.findViewById<TextView>(R.id.email_text).text.toString())
        account.findViewById<View>(R.id.sign_out).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The latest dialog is looked up again on each check, because the message arrives in a new
        // dialog that replaces the confirmation.
        StandIn.awaitMain {
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)?.text ==
                context.getString(R.string.dialog_signed_out_message)
        }
        // The same user object from registeredUser is checked, so sign-out must clear the email on
        // it.
        assertFalse(user.hasEmail())
        assertNull(user.email)
        ShadowDialog.getLatestDialog().dismiss()
        // The screen finishes only after the message dialog is dismissed.
        StandIn.awaitMain { account.isFinishing }
    }
}
