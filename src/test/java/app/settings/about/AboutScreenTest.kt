package app.settings.about

import android.content.Intent
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.ui.views.AppLauncher.Companion.openMain
import org.pridara.duchinese.ui.views.lesson.LicenseActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun copyrightNoticesOpenTheLicenceTextAndThePrivacyPolicyItsPage() {
        // About is the last entry of the Home tab's settings.
        val main = compose.openMain()
        // About is the last entry, so it is scrolled into view before the click; a click on a node
        // off the screen would fail.
        compose.onNodeWithText("About").performScrollTo().performClick()
        compose.onNodeWithText("Copyright notices").performClick()

        // nextStartedActivity takes the oldest recorded intent off the queue, so each read returns
        // the intent from the click just before it.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(LicenseActivity::class.java.name, intent.component!!.className)
        // The recorded intent is not run, so the activity is built from it here; setup() takes it
        // through creation, which fills the licence text view.
        val licence = Robolectric.buildActivity(LicenseActivity::class.java, intent).setup().get()
        assertTrue(licence.findViewById<TextView>(R.id.license_text).text.startsWith("Open source licenses"))

        compose.onNodeWithText("Privacy Policy").performScrollTo().performClick()
        val page = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://storyapp.example/privacy", page.dataString)
    }
}
