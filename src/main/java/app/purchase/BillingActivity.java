/*
 * Base activity for in-app purchases. A subclass calls setUpBilling, which routes the
 * BillingHelper's setup result and purchase updates back here; after a successful setup the
 * existing purchases are queried and status goes to the abstract hooks. launchPurchase allows one
 * store flow at a time, and onPurchasesUpdated clears that guard and passes the first bought item
 * to verifyPurchase. verifyPurchase shows a progress dialog while SubscriptionHelper checks the
 * purchase and offers retry dialogs on error. The user is read in onCreate, which must run before
 * purchases arrive.
 */
package app.purchase;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.UserManager;

import app.billing.ProductInfo;
import app.billing2.BillingManager;
import app.content2.Analytics;
import app.subscriptions.BillingHelper;
import logging.ClientLogger;
import app.subscriptions.SubscriptionHelper;
import app.widgets.LoadingDialog;

public abstract class BillingActivity
        extends AppCompatActivity
        implements PurchasesUpdatedListener {
    private Dialog progressDialog;
    private BillingHelper billingHelper;
    private UserManager user;
    /**
     * Blocks a second purchase flow until the store answers through onPurchasesUpdated.
     */
    private boolean purchasePending = false;

    protected abstract void onPurchaseCanceled();
    protected abstract void onBillingStatus(boolean connected);
    protected abstract void onBillingConnected();

    /**
     * A failed setup reports false at once. On success onBillingConnected is passed to the
     * purchase query as its callback, while onBillingStatus(true) is called right away.
     */
    private void onBillingSetup(boolean setup) {
        if (!setup) {
            this.onBillingStatus(false);
            return;
        }

        if (this.billingHelper == null) {
            return;
        }

        this.billingHelper.queryPurchases(this::onBillingConnected);
        this.onBillingStatus(true);
    }

    /**
     * Must run before launchPurchase, getPurchase or onPermissionsResult, since all three use
     * billingHelper directly.
     */
    protected void setUpBilling() {
        this.billingHelper = new BillingHelper(this);
        this.billingHelper.setSetupListener(this::onBillingSetup);
        this.billingHelper.setPurchasesUpdatedListener(this);
    }

    protected void launchPurchase(ProductInfo product) {
        if (this.purchasePending) {
            return;
        }

        this.purchasePending = true;
        this.billingHelper.launchPurchaseFlow(this, product);
    }

    protected boolean isBillingRequired() {
        return false;
    }

    protected Purchase getPurchase() {
        return this.billingHelper.getPurchase();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cleared for every result, cancels and errors included, so another purchase can be
        // started.
        this.purchasePending = false;
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }

        if (purchases == null || purchases.isEmpty()) {
            return;
        }

        // Only the first purchase in PURCHASED state is verified; purchases in any other state are
        // skipped.
        for (Purchase purchase: purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                verifyPurchase(user, purchase);
                return;
            }
        }
    }

    /**
     * Passes the callback and permission list to the helper's product query.
     */
    protected void onPermissionsResult(BillingManager.BillingCallback callback, List<String> permissions) {
        this.billingHelper.queryProducts(callback, permissions);
    }

    @Override
    protected void onCreate(Bundle extras)
    {
        super.onCreate(extras);
        user = UserManager.getInstance(this);
    }

    protected void showErrorDialog()
    {
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle(getString(R.string.alertTitle))
                .setMessage(this.getString(R.string.purchaseFailureRetryMsg))
                .setPositiveButton("OK", null)
                .setOnDismissListener(this::onPurchaseFailureDismissed)
                .show();
    }

    /**
     * Any dismissal of the failure dialog, by button or otherwise, is handled as a cancel.
     */
    private void onPurchaseFailureDismissed(DialogInterface dialog) {
        onPurchaseCanceled();
    }

    private void onPurchaseRetry(UserManager user, Purchase purchase,
                                 DialogInterface dialog, int which)
    {
        verifyPurchase(user, purchase);
    }

    private void showUnknownErrorDialog(
            DialogInterface.OnClickListener retryListener)
    {
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.errorTitleUnknown))
                .setNegativeButton("cancel", null)
                .setPositiveButton(R.string.alertRetry, retryListener)
                .show();
    }

    private void showNetworkErrorDialog(
            DialogInterface.OnClickListener retryListener)
    {
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.errorNetwork))
                .setNegativeButton("cancel", null)
                .setPositiveButton(R.string.alertRetry, retryListener)
                .show();
    }

    /**
     * Static wrappers that let the anonymous listener below and other code in the package reach
     * the private dialog methods.
     */
    static void invokeUnknownErrorDialog(BillingActivity activity, DialogInterface.OnClickListener retryListener) {
        activity.showUnknownErrorDialog(retryListener);
    }

    static void invokeNetworkErrorDialog(BillingActivity activity, DialogInterface.OnClickListener retryListener) {
        activity.showNetworkErrorDialog(retryListener);
    }

    private void verifyPurchase(final UserManager user, Purchase purchase) {
        this.showProgressDialog();
        // Retry runs the whole verification again with the same user and purchase, so the progress
        // dialog shows again.
        DialogInterface.OnClickListener retryListener = (dialog, which) -> {
            BillingActivity.this.onPurchaseRetry(user, purchase, dialog, which);
        };

        SubscriptionHelper.verifyPurchase(this, user, purchase, new SubscriptionHelper.SubscriptionListener() {
            // A dialog can't be shown for a finishing or destroyed activity, so nothing is shown
            // then.
            private void showErrorIfActive() {
                if (BillingActivity.this.isFinishing() || BillingActivity.this.isDestroyed()) {
                    return;
                }

                BillingActivity.this.showErrorDialog();
            }

            @Override
            public void onError(SubscriptionHelper.SubscriptionResult error) {
                BillingActivity.hideProgress(BillingActivity.this);
                // Network and verification failures share the network dialog; any other value
                // shows no dialog, though progress is already hidden.
                switch (error) {
                    case NETWORK_ERROR:
                    case VERIFICATION_FAILED:
                        BillingActivity.invokeNetworkErrorDialog(BillingActivity.this, retryListener);
                        break;
                    case UNKNOWN_ERROR:
                        BillingActivity.invokeUnknownErrorDialog(BillingActivity.this, retryListener);
                        break;
                }
            }

            @Override
            public void onSuccess(String orderId, Purchase purchase) {
                // The first product id is the one logged; an empty product list skips both log
                // calls.
                if (!purchase.getProducts().isEmpty()) {
                    ClientLogger.logPurchase(BillingActivity.this,
                            purchase.getProducts().get(0),
                            purchase.getPurchaseToken(), orderId);
                }

                BillingActivity.hideProgress(BillingActivity.this);
                new Handler().postDelayed(this::showErrorIfActive, 100);

                if (!purchase.getProducts().isEmpty()) {
                    Analytics.logPurchase(purchase.getProducts().get(0));
                }
            }
        });
    }

    void showProgressDialog() {
        // Skipped for a finishing or destroyed activity, where a dialog can't be shown.
        if (this.isFinishing() || this.isDestroyed()) {
            return;
        }

        String title = getString(R.string.purchaseSendingRequestTitle);
        String message = getString(R.string.purchaseSendingRequestMsg);
        // An existing dialog is reused; dismissProgressDialog clears the field, so the next show
        // builds a new one.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this, title, message);
        }

        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    static void hideProgress(BillingActivity activity) {
        activity.dismissProgressDialog();
    }
}
