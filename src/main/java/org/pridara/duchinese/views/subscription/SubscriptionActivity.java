/*
 * Runs a subscription screen that joins two independent flows started in onCreate. Billing setup
 * queries products, prepares them with ProductLists and passes them to SubscriptionFragment. A
 * server purchase-status request updates the same fragment with website access and Google Play
 * subscription state. Failed status requests are retried with a delay from
 * ApiClient.getRetryDelay. A failed billing setup or product query shows a dialog that offers
 * contact. A product chosen in the fragment starts a purchase, and a completed purchase leads to
 * MainActivity.
 */
package org.pridara.duchinese.views.subscription;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.i_2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.fragments.subscription.SubscriptionFragment;
import org.pridara.duchinese.models.json.PurchaseStatusResponse;
import org.pridara.duchinese.views.MainActivity;

import account.UserSession;

import network.ApiClient;
import network.ApiRequest;

import auth.TokenStore;

import billing.Product;
import billing.ProductLists;

import purchase.ProductQuery;

import util.JsonMapperHolder;
import util.Logger;
import util.ThemeUtils;

public class SubscriptionActivity extends BillingActivity implements SubscriptionFragment.ProductSelectionListener {

    private final Handler handler = new Handler();

    private SubscriptionFragment fragment;
    private ApiRequest purchaseStatusRequest;
    /**
     * Grows with each scheduled retry and sets the delay passed to ApiClient.getRetryDelay.
     */
    private int retryCount = 0;

    /**
     * The t parameter prefers TokenStore.getToken, falls back to getFallbackToken, and is left out
     * when both are null. The user uuid and token are added only when the session has credentials.
     */
    private void fetchPurchaseStatus() {
        final UserSession session = UserSession.getInstance(this);
        final ApiClient apiClient = ApiClient.getInstance(this);
        final Uri.Builder builder = apiClient.getServerUriBuilder().appendEncodedPath(getString(R.string.server_purchases_status_path));
        String adminToken = TokenStore.getToken(this);
        if (adminToken == null) {
            adminToken = TokenStore.getFallbackToken(this);
        }
        if (adminToken != null) {
            builder.appendQueryParameter("t", adminToken);
        }
        if (session.hasCredentials()) {
            builder.appendQueryParameter("user[uuid]", session.getUuid());
            builder.appendQueryParameter("user[token]", session.getToken());
        }

        // The request stays in purchaseStatusRequest until a response arrives, and retryFetch
        // reads that field to tell whether a fetch is still outstanding.
        purchaseStatusRequest = new ApiRequest(
                Request.Method.GET,
                builder.toString(),
                SubscriptionActivity.this::onPurchaseStatusResponse,
                SubscriptionActivity.this::scheduleRetry
        ) {
            @Override
            public Priority F() {
                return Priority.HIGH;
            }
        };
        apiClient.addToRequestQueue(purchaseStatusRequest);
    }

    /**
     * Error path. The count is increased first, so the first failure waits getRetryDelay(1), the
     * second waits getRetryDelay(2), and so on.
     */
    private void scheduleRetry(VolleyError error) {
        retryCount++;
        handler.postDelayed(
                new ApiClient.RetryRunnable(this, this::retryFetch),
                ApiClient.getRetryDelay(retryCount));
    }

    private void onPurchaseStatusResponse(JsonNode json) {
        // Clears the field on any response, marking the fetch as no longer outstanding.
        purchaseStatusRequest = null;
        final PurchaseStatusResponse purchaseStatusResponse;
        try {
            final ObjectReader reader = JsonMapperHolder.getReader().forType(PurchaseStatusResponse.class);
            purchaseStatusResponse = reader.readValue(json);
        } catch (IOException e) {
            Logger.logException(e);
            scheduleRetry(null);
            return;
        }

        // Without a fragment the parsed status is dropped. Website visibility is only ever
        // switched on here, never off.
        if (fragment != null) {
            if (purchaseStatusResponse.hasActiveAccountSubscription()) {
                fragment.setWebsiteVisible(true);
            }
            if (purchaseStatusResponse.getGooglePlaySubscriptionState() != null) {
                fragment.showSubscriptionStatus(
                        purchaseStatusResponse.getGooglePlaySubscriptionState(),
                        purchaseStatusResponse.getGooglePlaySubscriptionValidUntil());
            }
        }
    }

    /**
     * Returns without fetching when no request is outstanding. After an error the field still
     * holds the failed request, so the fetch runs again.
     */
    private void retryFetch(SubscriptionActivity activity) {
        if (activity.purchaseStatusRequest == null) {
            return;
        }

        fetchPurchaseStatus();
    }

    @Override
    public void onProductSelected(Product product) {
        launchPurchase(product);
    }

    private void openFeedback(DialogInterface dialog, int which) {
        ThemeUtils.openContact(this, ThemeUtils.ContactTopic.subscription);
    }

    private void showNoSubscriptionDialog() {
        // Billing results can arrive after the screen has closed, and a dialog cannot be shown for
        // a finishing or destroyed activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        new AlertDialog.Builder(this)
                .s(R.string.action_feedback)
                .g(R.string.message_dialog_nosub_available)
                .o(android.R.string.ok, null)
                .l(R.string.contact, this::openFeedback)
                .v();
    }

    private void setOffers(List<Product> products) {
        if (fragment != null) {
            fragment.onProductsLoaded(products);
        }
    }

    @Override
    void onPurchasesUpdated() {
        if (fragment != null) {
            fragment.onPurchaseChanged(getActivePurchase());
        }
    }

    @Override
    void onBillingSetupFinished(boolean success) {
        // A failed billing setup and a failed product query both end in the same no-subscription
        // dialog.
        if (!success) {
            showNoSubscriptionDialog();
        } else {
            queryProducts(new ProductQuery.Listener() {
                @Override
                public void onFailure() {
                    onNoOffersAvailable(SubscriptionActivity.this);
                }

                @Override
                public void onProductsLoaded(List<Product> products) {
                    // The fragment only ever receives the list after
                    // ProductLists.prepareForDisplay has processed it.
                    products = ProductLists.prepareForDisplay(products);
                    passOffersToFragment(SubscriptionActivity.this, products);
                }
            }, Collections.emptyList());
        }
    }

    @Override
    void onPurchaseCompleted() {
        Intent intent = new Intent(this, MainActivity.class);
        i_2.f(this, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources resources = getResources();
        final boolean isPortraitOnly = resources.getBoolean(R.bool.portraitOnly);
        // The portraitOnly resource decides the lock, so it can differ by device configuration. It
        // is applied before the layout is set.
        if (isPortraitOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_subscription);

        fragment = (SubscriptionFragment) a0().f0(R.id.fragment);

        // Billing setup and the status fetch start together, and neither waits for the other.
        connectBilling();
        fetchPurchaseStatus();
    }

    @Override
    public boolean q0() {
        onBackPressed();
        return true;
    }

    static void onNoOffersAvailable(SubscriptionActivity Arg1) {
        Arg1.showNoSubscriptionDialog();
    }

    static void passOffersToFragment(SubscriptionActivity Arg1, List<Product> Arg2) {
        Arg1.setOffers(Arg2);
    }
}
