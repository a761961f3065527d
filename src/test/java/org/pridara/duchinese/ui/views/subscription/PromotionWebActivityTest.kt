package org.pridara.duchinese.ui.views.subscription

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.ui.views.settings.UserSignUpActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import testing.StandIn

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
        StandIn.awaitMain { shadowOf(webView).lastLoadedUrl != null }
        assertEquals("$url?nogoogleplay=1", shadowOf(webView).lastLoadedUrl)

        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "storyapp://accounts/sign_up")
        assertEquals(UserSignUpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
