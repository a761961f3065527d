/*
 * Opens the subscription screen where no billing store is available and checks that it reports
 * this and lets no purchase through. A request-queue listener captures the purchases/status
 * request as it is queued, so the test can wait until its answer has been delivered before reading
 * the screen. The test then selects a yearly product built from JSON and checks that nothing
 * changed. The same dialog is still on top, ClientLogger holds no SKU and UserManager reports no
 * subscription.
 */
package org.pridara.duchinese.ui.views.subscription

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.billing.SubscriptionProduct
import app.net.ApiClient
import com.android.billingclient.api.ProductDetails
import com.android.volley.Request
import com.android.volley.RequestQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.models.UserManager
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import logging.ClientLogger
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun showsUnpaidStatusAndNoPurchaseCompletes() {
        StandIn.registeredUser(context)
        // Set by the queue listener from Volley's thread of events and read by the wait below.
        var status: Request<*>? = null
        ApiClient.getInstance(context).requestQueue.addRequestEventListener { request, event ->
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.url.contains("purchases/status")) status = request
        }
        val activity = Robolectric.buildActivity(SubscriptionActivity::class.java,
            Intent(context, SubscriptionActivity::class.java)).setup().get()
        // True once Volley has delivered the status answer, after which the screen's banner and
        // progress state are final.
        StandIn.awaitMain { status?.hasHadResponseDelivered() == true }

        // No store here: the billing-unavailable dialog, no offers, no subscription banner.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(context.getString(R.string.subscription_problems_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.manage_subscription_container).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)

        // A purchase of the yearly plan goes nowhere: no receipt, nothing sent for verification.
        val json = """{"productId":"du.subscription","type":"subs","title":"Premium","name":"Premium","description":"",
            "subscriptionOfferDetails":[{"basePlanId":"p1y","offerIdToken":"token","offerTags":[],"pricingPhases":[
            {"priceAmountMicros":59990000,"priceCurrencyCode":"USD","formattedPrice":"$59.99","billingPeriod":"P1Y","recurrenceMode":1}]}]}"""
        // ProductDetails has no public constructor, so its private String constructor is called
        // reflectively. It parses the JSON into the product, its one offer and that offer's single
        // yearly pricing phase.
        val details = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(json)
        // Index 0 is the only offer in the JSON, the p1y base plan.
        activity.onSkuSelected(SubscriptionProduct(details, details.subscriptionOfferDetails!![0]))
        // Same sleep-then-idle as the login test, so work posted by the purchase attempt has run
        // before the checks.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // The same dialog object means that no new dialog opened for the purchase attempt.
        assertEquals(dialog, ShadowDialog.getLatestDialog())
        assertNull(ClientLogger.getSku(context))
        assertFalse(UserManager.isSubscribed(context))
    }
}
