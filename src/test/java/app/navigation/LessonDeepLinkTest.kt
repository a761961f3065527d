package app.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.ui.views.AppLauncher
import org.robolectric.RobolectricTestRunner
import testing.StandIn
import testing.awaitNode

@RunWith(RobolectricTestRunner::class)
class LessonDeepLinkTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aLessonLinkOpensItsDetailLoadedFromTheServer() {
        StandIn.registeredUser(ApplicationProvider.getApplicationContext<Context>()).setLevel("beginner")
        // The link starts the app (DeepLinkActivity forwards it unchanged to MainActivity).
        AppLauncher.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://storyapp.example/lessons/102")))
        compose.awaitNode("Xiaoming talks about his home and family.")
    }
}
