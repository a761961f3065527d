/*
 * Runs the subscription screen, where a SubscriptionFragment shows products and server-side state
 * and this activity supplies both. On creation it sets up billing and asks the server for the
 * purchase status. A failed request is retried after a delay that ApiClient.retryTimeout computes
 * from the attempt count. When billing reports ready, product details are fetched, filtered with
 * ProductFilter and handed to the fragment, and a product picked there comes back through
 * onSkuSelected to start a purchase. Missing billing or a failed lookup shows the support dialog.
 */
package org.pridara.duchinese.ui.views.subscription;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import app.billing.ProductFilter;
import app.billing.ProductInfo;
import app.billing2.BillingManager;
import app.content2.DeviceUtils;
import app.content2.JsonMapper;
import app.content2.Logger2;
import logging.ClientLogger;
import app.net.ApiClient;
import app.net.JsonNodeRequest;
import app.purchase.BillingActivity;
import app.purchase.PromotionNotifier;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.ui.views.MainActivity;
import org.pridara.duchinese.models.UserManager;
import org.pridara.duchinese.models.json.PurchaseStatusResponse;
import org.pridara.duchinese.ui.fragments.subscription.SubscriptionFragment;

public class SubscriptionActivity extends BillingActivity implements SubscriptionFragment.SkuSelectionListener {
    /**
     * Set while a status request is outstanding and cleared by a response; a retry that finds it
     * null makes no request.
     */
    private JsonNodeRequest pendingRequest;
    private final Handler retryHandler = new Handler();
    /**
     * Attempts so far; it only increases, and it sets each retry delay.
     */
    private int retryCount = 0;

    private SubscriptionFragment fragment;

    private void requestPurchaseStatus() {
        UserManager userManager = UserManager.getInstance(this);
        ApiClient apiClient = ApiClient.getInstance(this);
        // The t parameter carries the stored device id or, failing that, one from getDeviceId.
        // User uuid and token are added only for registered users.
        Uri.Builder builder = apiClient.buildApiUri().appendEncodedPath("purchases/status");
        String clientLogId = ClientLogger.getStoredDeviceId(this);
        if (clientLogId == null)
            clientLogId = ClientLogger.getDeviceId(this);
        if (clientLogId != null)
            builder.appendQueryParameter("t", clientLogId);
        if (userManager.isRegistered()) {
            builder.appendQueryParameter("user[uuid]", userManager.getUuid());
            builder.appendQueryParameter("user[token]", userManager.getToken());
        }

        // Method 0 is Volley's GET, and errors go to scheduleRetry.
        pendingRequest = new JsonNodeRequest(0,
                builder.toString(),
                this::onStatusResponse,
                this::scheduleRetry) {
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.HIGH;
            }
        };
        apiClient.addToRequestQueue(pendingRequest);
    }

    private void scheduleRetry(VolleyError error) {
        ++retryCount;
        // The retry runs through ApiClient.WeakCallbackRunnable with this activity, which
        // retryStatus then receives as target.
        retryHandler.postDelayed(new ApiClient.WeakCallbackRunnable<>(this, this::retryStatus),
                ApiClient.retryTimeout(retryCount));
    }

    private void onStatusResponse(JsonNode response) {
        pendingRequest = null;

        PurchaseStatusResponse status;
        try {
            ObjectReader reader = JsonMapper.getReader().forType(PurchaseStatusResponse.class);
            status = reader.readValue(response);
        } catch (IOException ex) {
            Logger2.logException(ex);
            // An unparsable body is logged and goes through the same retry path as a network
            // error.
            scheduleRetry(null);
            return;
        }

        if (fragment != null) {
            // An active account subscription puts the fragment in its loading state, and a Google
            // Play state, when present, is shown with its valid-until value.
            if (status.hasActiveAccountSubscription())
                fragment.setLoadingVisible(true);

            if (status.getGooglePlaySubscriptionState() != null)
                fragment.showSubscriptionState(
                        status.getGooglePlaySubscriptionState(),
                        status.getGooglePlaySubscriptionValidUntil());
        }
    }

    private void retryStatus(SubscriptionActivity target) {
        // No new request is made once the pending one has been answered.
        if (target.pendingRequest == null)
            return;

        requestPurchaseStatus();
    }

    private void showOffers(final List<ProductInfo> offers) {
        if (fragment != null)
            fragment.onSkusUpdated(offers);
    }

    @Override
    public void onSkuSelected(ProductInfo product) {
        launchPurchase(product);
    }

    @Override
    protected void onBillingConnected() {
        // Once billing connects, the fragment gets the current purchase from BillingActivity.
        if (fragment != null)
            fragment.onPurchaseUpdated(getPurchase());
    }

    @Override
    protected void onBillingStatus(boolean available) {
        if (!available) {
            DeviceUtils.showSupportDialog(this);
            return;
        }

        // An empty id list is passed, and whatever details come back are filtered before the
        // fragment shows them.
        onPermissionsResult(new BillingManager.BillingCallback() {
            @Override
            public void onSkuDetails(List<ProductInfo> details) {
                List<ProductInfo> filteredProducts = ProductFilter.filterProducts(details);
                showOffers(filteredProducts);
            }

            @Override
            public void onFailure() {
                DeviceUtils.showSupportDialog(SubscriptionActivity.this);
            }
        }, Collections.emptyList());
    }

    @Override
    protected void onPurchaseCanceled() {
        // Posts a subscription change, then returns to an existing MainActivity by clearing the
        // activities above it, and finishes this one.
        PromotionNotifier.postSubscriptionChanged();

        Intent intent = new Intent(SubscriptionActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like the back button.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is locked only where the lock_portrait_orientation resource is true.
        if (getResources().getBoolean(R.bool.lock_portrait_orientation))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_subscription);
        fragment = (SubscriptionFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);

        // Billing setup and the status request start together, and neither waits for the other.
        setUpBilling();
        requestPurchaseStatus();
    }
}
