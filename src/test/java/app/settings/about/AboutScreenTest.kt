package app.settings.about

import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import app.navigation.composableWithSlideAnimation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.navigation.AboutRoute
import org.pridara.duchinese.ui.views.lesson.LicenseActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun copyrightNoticesOpenTheLicenceText() {
        compose.setContent {
            // The About destination as the root graph registers it.
            NavHost(rememberNavController(), startDestination = AboutRoute) {
                composableWithSlideAnimation<AboutRoute> { AboutScreen() }
            }
        }
        compose.onNodeWithText("Copyright notices").performClick()

        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(LicenseActivity::class.java.name, intent.component!!.className)
        val licence = Robolectric.buildActivity(LicenseActivity::class.java, intent).setup().get()
        assertTrue(licence.findViewById<TextView>(R.id.license_text).text.startsWith("Open source licenses"))
    }
}
