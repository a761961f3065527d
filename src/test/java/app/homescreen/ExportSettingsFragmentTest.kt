/*
 * Checks that a signed-up account that has not paid, once synced through StandIn, gets the
 * pro-only message when it picks the first export format in SettingsActivity. message returns null
 * until the latest dialog is an AlertDialog with a message view. The final wait polls it until the
 * text matches.
 */
package app.homescreen

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.ui.views.settings.SettingsActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class ExportSettingsFragmentTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun message() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun exportWhileUnpaidShowsTheProOnlyMessage() {
        val user = StandIn.registeredUser(context)
        // Sign-up has to answer "ok" before the sync, or the account state under test is never
        // reached.
        assertEquals("ok", StandIn.signUp(user, "exporter@example.com"))
        StandIn.sync(context)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(context, SettingsActivity::class.java)).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as ExportSettingsFragment
        fragment.findPreference<Preference>(context.getString(R.string.pref_key_settings_export))!!.performClick()
        // Idling the main looper lets the click's format dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val formats = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals("Anki", (formats.getChildAt(0) as TextView).text.toString())
        // Item 0 is the format whose label was just checked.
        formats.performItemClick(formats.getChildAt(0), 0, 0)

        StandIn.awaitMain { message() == context.getString(R.string.export_failed_pro_only_message) }
    }
}
