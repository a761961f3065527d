/*
 * Checks two ways into MainActivity. A "document_id" extra opens that lesson's detail on launch. A
 * course web link resolves to DeepLinkActivity, and the intent it starts is delivered to the
 * running MainActivity through newIntent, which shows the collection. setLevel runs before launch,
 * so the user already has a level when MainActivity starts.
 */
package org.pridara.duchinese.ui.views

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.StandIn
import testing.awaitNode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class IntentsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aPushedLessonOpensItsDetailAndACourseLinkItsCollection() {
        StandIn.registeredUser(context).setLevel("beginner")
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("document_id", "102")).setup()
        compose.awaitNode("Xiaoming talks about his home and family.")

        // A tapped link goes through DeepLinkActivity to the running MainActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://storyapp.example/lessons/courses/201"))
        assertEquals(DeepLinkActivity::class.java.name, context.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        // Robolectric does not start activities. The shadow keeps the intent DeepLinkActivity
        // started, and the test hands that intent on itself.
        val forwarded = shadowOf(Robolectric.buildActivity(DeepLinkActivity::class.java, link).setup().get()).nextStartedActivity
        main.newIntent(forwarded)
        // The collection's screen lists its lessons from the stand-in.
        compose.awaitNode("在饭馆")
    }
}
