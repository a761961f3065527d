/*
 * Declares the billing contract that subclasses fill in: starting a purchase flow, querying
 * product details that come back through BillingCallback, and reporting a purchase. It also gives
 * them shouldRetry, a shared helper for handling failed billing results.
 */
package app.billing2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;

import java.util.List;

import app.billing.ProductInfo;
import app.content2.Logger;

public abstract class BillingManager {
    public Purchase pendingPurchase = null;
    private int retryCount;

    public interface BillingCallback {
        void onFailure();

        void onSkuDetails(List<ProductInfo> list);
    }

    public abstract BillingResult launchBillingFlow(Activity activity, ProductInfo productInfo, Purchase purchase);

    public abstract void querySkuDetails(BillingCallback billingCallback, List<String> list);

    public abstract void reportPurchase(Purchase purchase);

    // Returns false when the request was rescheduled (response code 6, at most three times)
    protected boolean shouldRetry(BillingResult billingResult, Runnable runnable) {
        int code = billingResult.getResponseCode();
        // Code 3 is treated as final without logging. Every code other than 3 and 6 is logged as a
        // non-fatal error and is also treated as final.
        if (code != 3) {
            if (code != 6) {
                Logger.recordNonFatal("BillingResultError", "Unexpected response code: " + billingResult.getResponseCode());
            } else {
                int i = this.retryCount;
                // retryCount is private and only ever incremented here, so all code-6 retries made
                // through one instance share the same three attempts. The fourth code-6 result
                // gets true back.
                if (i >= 3) {
                    return true;
                }
                this.retryCount = i + 1;
                new Handler(Looper.getMainLooper()).post(runnable);
                return false;
            }
        }
        return true;
    }
}
