/*
 * Runs the subscription purchase screen. Once billing setup succeeds, it takes the current
 * subscription, verifies it first if needed, and shows SubscriptionFragment for its SKU. The
 * fragment calls back into startPurchase. A purchase response of 0 leads to server verification
 * behind a progress dialog. Success saves the returned auth token and logs the purchase. Failures
 * show dialogs whose retry button runs verification again. billingHelper is created in onCreate
 * and disposed and nulled in onDestroy, so onActivityResult and the setup callback check it for
 * null.
 */
package org.pridara.duchinese.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.Collections;
import java.util.List;

import org.pridara.duchinese.R;
import org.pridara.duchinese.account.UserAccount;
import org.pridara.duchinese.billing.AuthTokens;
import org.pridara.duchinese.billing.BillingHelper;
import org.pridara.duchinese.billing.Purchase;
import org.pridara.duchinese.billing.PurchaseResult;
import org.pridara.duchinese.billing.PurchaseVerifier;
import org.pridara.duchinese.billing.Subscription;
import org.pridara.duchinese.util.ActivityUtils;
import org.pridara.duchinese.fragments.SubscriptionFragment;

public class SubscriptionActivity extends AppCompatActivity implements SubscriptionFragment.SubscriptionListener {
    private BillingHelper billingHelper;
    /**
     * Tracks the verification progress dialog; null when none is showing.
     */
    private ProgressDialog progressDialog;

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the field turns any later call into a no-op.
            progressDialog = null;
        }
    }

    private void showPurchaseSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.title_dialog_purchase_success));
        builder.setMessage(getString(R.string.message_dialog_purchase_success));
        builder.setPositiveButton(android.R.string.ok, null);

        builder.show();
    }

    private void showVerificationProgress() {
        progressDialog = ProgressDialog.show(this, getString(R.string.title_progress_purchase_verification),
                getString(R.string.message_progress_purchase_verification), true, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After onDestroy the helper is gone and the result is dropped. Otherwise any result the
        // helper doesn't claim goes to the default handling.
        if (billingHelper == null) return;
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscription);

        billingHelper = new BillingHelper(this);
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(PurchaseResult result) {
                // The callback can arrive after onDestroy has nulled the helper, so the helper is
                // checked along with the setup outcome. On failure no fragment is shown.
                if (billingHelper != null && result.isSuccess() && billingHelper.isSetupDone()) {
                    Subscription subscription = Subscription.getCurrent();
                    handleSubscription(subscription);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    private void handleSubscription(Subscription subscription) {
        // Show the fragment right away if verified, otherwise once verification is done
        if (subscription.isVerified()) {
            showSubscriptionFragment(subscription);
        } else {
            // VerificationListener posts the fragment display to the main thread once verification
            // ends.
            subscription.verify(new VerificationListener(this, subscription));
        }
    }

    void showSubscriptionFragment(Subscription subscription) {
        SubscriptionFragment fragment = new SubscriptionFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();

        // Runs the commit now, so the fragment has been added before setSkuId is called on it.
        getSupportFragmentManager().executePendingTransactions();

        fragment.setSkuId(subscription.getSkuId());
    }

    /**
     * The retry button reuses the listener built in verifyPurchase; cancel just closes the dialog.
     */
    private void showVerificationFailedDialog(DialogInterface.OnClickListener retryListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.title_dialog_verification_failed));
        builder.setMessage(getString(R.string.message_dialog_verification_failed));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.button_dialog_retry, retryListener);

        builder.show();
    }

    private void showPurchaseFailedDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.title_dialog_purchase_failed));
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);

        builder.show();
    }

    @Override
    public void startPurchase(final String sku) {
        final UserAccount account = UserAccount.getInstance(this);

        String authToken = AuthTokens.getToken(this);
        // With no stored token, the purchase flow gets null rather than an empty list.
        List<String> authTokens = authToken != null ? Collections.singletonList(authToken) : null;

        try {
            billingHelper.launchPurchaseFlow(this, sku, authTokens, 10001, new BillingHelper.PurchaseListener() {
                @Override
                public void onPurchaseFinished(PurchaseResult result, Purchase purchase) {
                    // A response of 0 is taken as success and goes on to verification. Any other
                    // code is turned into a message by showPurchaseError.
                    if (result.getResponse() == 0) {
                        verifyPurchase(account, purchase);
                    } else {
                        showPurchaseError(result);
                    }
                }
            });
        } catch (BillingHelper.BillingException e) {
            // Ignored
        }
    }

    private void verifyPurchase(final UserAccount account, final Purchase purchase) {
        showVerificationProgress();

        // Retry calls verifyPurchase again with the same account and purchase, so each attempt
        // shows a fresh progress dialog.
        final DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                verifyPurchase(account, purchase);
            }
        };

        PurchaseVerifier.verify(this, account, purchase, new PurchaseVerifier.VerifierCallback() {
            @Override
            public void onSuccess(String authToken, Purchase verifiedPurchase) {
                // The token is stored under the verified purchase's product id before any dialog
                // changes.
                AuthTokens.saveToken(SubscriptionActivity.this, verifiedPurchase.getProductId(), authToken);

                dismissProgress();
                showPurchaseSuccessDialog();

                ActivityUtils.logSubscriptionPurchase(SubscriptionActivity.this, verifiedPurchase.getProductId());
            }

            @Override
            public void onError(PurchaseVerifier.VerificationError type) {
                // The progress dialog is closed before any error dialog opens, so a retry starts
                // with none showing.
                dismissProgress();

                // A failed verification and a network error share one dialog; an unknown error
                // gets its own message. Both offer retry.
                switch (type) {
                    case VERIFICATION_FAILED:
                    case NETWORK_ERROR:
                        showVerificationFailedDialog(retryListener);
                        break;

                    case UNKNOWN_ERROR:
                        showUnknownErrorDialog(retryListener);
                        break;
                }
            }
        });
    }

    private void showPurchaseError(PurchaseResult result) {
        // This format string is filled with a short description for each listed response code.
        // Codes not listed use the result's own message.
        final String unexpectedErrorMessage = getString(R.string.message_dialog_purchase_failed_unexpected_error);

        switch (result.getResponse()) {
            case -1011:
                showPurchaseFailedDialog(getString(R.string.message_dialog_purchase_failed_subscription_updates_not_available));
                break;

            case -1009:
                showPurchaseFailedDialog(getString(R.string.message_dialog_purchase_failed_subscription_not_available));
                break;

            case -1008:
                showPurchaseFailedDialog(String.format(unexpectedErrorMessage, "Unknown error"));
                break;

            case -1006:
                showPurchaseFailedDialog(String.format(unexpectedErrorMessage, "Unknown purchase response"));
                break;

            case -1005:
                // No dialog for this response
                break;

            case -1004:
                showPurchaseFailedDialog(String.format(unexpectedErrorMessage, "Intent failed"));
                break;

            case -1002:
                showPurchaseFailedDialog(String.format(unexpectedErrorMessage, "Bad response"));
                break;

            case -1001:
                showPurchaseFailedDialog(String.format(unexpectedErrorMessage, "Remote exception"));
                break;

            default:
                showPurchaseFailedDialog(String.format(unexpectedErrorMessage, result.getMessage()));
                break;
        }
    }

    /**
     * Uses the same title and buttons as showVerificationFailedDialog, but shows the unknown-error
     * message.
     */
    private void showUnknownErrorDialog(final DialogInterface.OnClickListener retryListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.title_dialog_verification_failed));
        builder.setMessage(getString(R.string.message_dialog_verification_unknown_error));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.button_dialog_retry, retryListener);

        builder.show();
    }
}
