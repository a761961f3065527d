package app.navigation

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.StandIn
import testing.awaitNode
import testing.hostRoutes

@RunWith(RobolectricTestRunner::class)
class LessonDeepLinkTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun aLessonLinkOpensItsDetailLoadedFromTheServer() {
        StandIn.use()
        val nav = compose.hostRoutes { addLessonDeepLinkDestination(it) }
        compose.runOnUiThread { nav.handleDeepLink(Intent(Intent.ACTION_VIEW, Uri.parse("https://storyapp.example/lessons/102"))) }
        compose.awaitNode("Xiaoming talks about his home and family.")
    }
}
