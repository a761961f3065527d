package org.pridara.duchinese.ui.views

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.ui.views.AppLauncher.Companion.tap
import org.pridara.duchinese.models.AppPreferences
import org.pridara.duchinese.models.UserManager
import org.robolectric.RobolectricTestRunner
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class IntroductionTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun freshInstallWalksTheIntroductionAndLandsOnHome() {
        StandIn.use()
        val intro = AppLauncher.launch()
        compose.onNodeWithText("Get started").performClick()
        intro.tap(R.id.level_beginner, R.id.nextButton)
        intro.tap(R.id.option1, R.id.nextButton)
        intro.tap(R.id.noThanksButton)

        // Registration with the stand-in ends the introduction, which starts the main screen.
        AppLauncher.next(intro)
        val user = UserManager.getInstance(context)
        assertTrue(user.isReadyToUse)
        assertEquals("beginner", user.level)
        assertTrue(AppPreferences.requireInstance().isHskEnabled())
        compose.onNodeWithText("My Library").assertExists()
    }
}
