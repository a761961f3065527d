/*
 * A registered user at beginner level starts the app with a link to lesson 103 through
 * AppLauncher.launch. The test waits for the lesson's synopsis and taps Read. Because the lesson
 * stays locked to an unpaid user, the subscriber dialog's text must appear instead of the reader.
 */
package app.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.ui.views.AppLauncher
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.StandIn
import testing.awaitNode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class LessonDeepLinkTest {
    /**
     * The empty rule launches nothing; AppLauncher.launch starts the app from the link.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aLessonLinkOpensItsDetailLoadedFromTheServerAndReadingItLockedThePremiumDialog() {
        // The level is set before launch, so the app starts with it.
        StandIn.registeredUser(ApplicationProvider.getApplicationContext<Context>()).setLevel("beginner")
        // The link starts the app (DeepLinkActivity forwards it unchanged to MainActivity).
        AppLauncher.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://storyapp.example/lessons/103")))
        compose.awaitNode("Ordering a bowl of noodles in a restaurant.")
        compose.onNodeWithText("Read").performClick()
        // This text appears only when the locked lesson is refused.
        compose.awaitNode("Subscribers read this lesson and every other one.")
    }
}
