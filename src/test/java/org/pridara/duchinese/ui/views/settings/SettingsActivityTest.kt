/*
 * Checks the character-set preference end to end. The test finds the ListPreference in the
 * fragment held by R.id.fragment_container, opens its choice dialog and picks the second entry. It
 * then reads back the stored value, AppPreferences' HSK flag and the summary. The main looper is
 * idled after the click and after the pick, because the dialog and the preference change are
 * handled through posted work.
 */
package org.pridara.duchinese.ui.views.settings

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.models.AppPreferences
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun choosingTraditionalChangesTheStoredCharacterSet() {
        StandIn.registeredUser(context)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(context, SettingsActivity::class.java)).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        val characters = fragment.findPreference<ListPreference>("pref_key_character_set")!!
        // A freshly registered user starts with the Simplified set.
        assertEquals("Simplified", characters.summary)

        characters.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Position 1 is the second entry. It is stored as the string "1" and turns the summary to
        // Traditional.
        list.performItemClick(list.getChildAt(1), 1, 1)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_character_set", null))
        assertTrue(AppPreferences.requireInstance().isHskEnabled())
        assertEquals("Traditional", characters.summary)
    }
}
