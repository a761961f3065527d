/*
 * Two tests on the promotion WebView screen. The first opens a campaign with no billing and checks
 * that the loaded URL gains nogoogleplay=1. It also checks that the app's sign-up link, passed to
 * the WebViewClient, starts UserSignUpActivity. The second feeds a lesson link and a course link
 * to the same client and checks that each resulting intent resolves to DeepLinkActivity. It then
 * hands both intents straight to MainActivity, waiting on Compose nodes for the lesson's
 * description and a lesson of the course. Both set a current WebView package first, as a device
 * has one.
 */
package org.pridara.duchinese.ui.views.subscription

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.ui.views.DeepLinkActivity
import org.pridara.duchinese.ui.views.MainActivity
import org.pridara.duchinese.ui.views.settings.UserSignUpActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView
import testing.StandIn
import testing.awaitNode

@RunWith(RobolectricTestRunner::class)
class PromotionWebActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun withoutBillingTheCampaignOpensWithNoGooglePlayAndItsSignUpLinkOpensSignUp() {
        StandIn.registeredUser(context)
        // The device's WebView, as on every phone.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo())
        val url = StandIn.server.baseUrl() + "/promotions/spring"
        // As the Home carousel opens an Android campaign.
        val intent = Intent(context, PromotionWebActivity::class.java).putExtra("Url", url).putExtra("Title", "Spring")
            .putExtra("IsCampaign", true).putExtra("OfferIds", arrayOf("du.subscription/p1y/introprice"))
        val activity = Robolectric.buildActivity(PromotionWebActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // The page loads after setup, so the test waits until some URL has been recorded.
        StandIn.awaitMain { shadowOf(webView).lastLoadedUrl != null }
        // Only the query is appended, so the base URL spring page becomes "$url?nogoogleplay=1".
        assertEquals("$url?nogoogleplay=1", shadowOf(webView).lastLoadedUrl)

        // Calling the client's shouldOverrideUrlLoading directly takes the place of a tap on the
        // page's link.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "lessonapp://accounts/sign_up")
        assertEquals(UserSignUpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class PromotionPageLinksTest {
    /**
     * The empty rule does not start an activity itself; Robolectric builds MainActivity, and
     * awaitNode searches its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aPagesLessonLinkOpensTheLessonsDetailAndItsCourseLinkTheCollection() {
        StandIn.registeredUser(context).setLevel("beginner")
        ShadowWebView.setCurrentWebViewPackage(PackageInfo())
        val intent = Intent(context, PromotionWebActivity::class.java).putExtra("Url", StandIn.server.baseUrl() + "/promotions/new")
        val page = Robolectric.buildActivity(PromotionWebActivity::class.java, intent).setup().get()
        val webView = page.findViewById<WebView>(R.id.webView)
        // Each link becomes an app link that DeepLinkActivity takes and hands on to MainActivity.
        val (lesson, course) = listOf("https://lessonapp.example/lessons/102", "https://reader.example/lessons/courses/201").map {
            // Each link goes through the WebView client, and the intent it started is taken in
            // list order, so lesson is first and course second.
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, it)
            // resolveActivity matches the intent against the manifest's filters, so routing is
            // checked rather than a class named in the intent.
            shadowOf(page).nextStartedActivity.also { link ->
                assertEquals(DeepLinkActivity::class.java.name, context.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
            }
        }
        // The lesson intent is given to MainActivity directly, in place of DeepLinkActivity
        // handing it on.
        val main = Robolectric.buildActivity(MainActivity::class.java, lesson).setup()
        compose.awaitNode("Xiaoming talks about his home and family.")
        // newIntent delivers the course link to the running activity, as a second link arriving
        // while it is open would.
        main.newIntent(course)
        compose.awaitNode("在饭馆")
    }
}
