package app.subscriptions;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.models.UserManager;

import app.billing.ProductInfo;
import app.billing2.BillingManager;
import app.billing2.GoogleBillingManager;

/**
 * Connects to the store's billing service for one activity: queries products and the user's
 * subscriptions, launches purchases and has new receipts verified by the server. Without a store
 * the setup reports false and nothing is ever bought.
 */
public class BillingHelper implements PurchasesUpdatedListener {
    private final Activity activity;
    private final BillingClient billingClient;
    private final BillingManager billingManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Consumer<Boolean> setupListener;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    private List<Purchase> purchases = new ArrayList<>();
    private boolean verified = false;
    private final List<Runnable> verifiedListeners = new ArrayList<>();

    public BillingHelper(Activity activity) {
        this.activity = activity;
        this.billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        this.billingManager = new GoogleBillingManager(billingClient, activity);
    }

    /**
     * Connects; the listener gets whether billing is available, and false again if the service
     * disconnects later.
     */
    public void setSetupListener(Consumer<Boolean> setupListener) {
        this.setupListener = setupListener;
        startConnection(setupListener);
    }

    public void setPurchasesUpdatedListener(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    private void startConnection(Consumer<Boolean> onSetup) {
        if (billingClient.isReady()) {
            onSetup.accept(true);
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                boolean connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                mainHandler.post(() -> onSetup.accept(connected));
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (setupListener != null)
                    mainHandler.post(() -> setupListener.accept(false));
            }
        });
    }

    /**
     * Reloads the user's subscriptions; done runs on the main thread when the store has answered,
     * whatever the answer.
     */
    public void queryPurchases(Runnable done) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        billingClient.queryPurchasesAsync(params, (billingResult, list) -> mainHandler.post(() -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                purchases = new ArrayList<>(list);
            done.run();
        }));
    }

    /**
     * The first purchased subscription, or null.
     */
    public Purchase getPurchase() {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                return purchase;
        }
        return null;
    }

    public void queryProducts(BillingManager.BillingCallback callback, List<String> productIds) {
        billingManager.querySkuDetails(callback, productIds);
    }

    /**
     * A flow that cannot start is reported to the purchases listener like any other result.
     */
    public void launchPurchaseFlow(Activity activity, ProductInfo product) {
        BillingResult result = billingManager.launchBillingFlow(activity, product, getPurchase());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            onPurchasesUpdated(result, null);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
            purchases = new ArrayList<>(list);
        if (purchasesUpdatedListener != null)
            purchasesUpdatedListener.onPurchasesUpdated(billingResult, list);
    }

    /**
     * Looks for purchased subscriptions that are not acknowledged yet (new receipts) and has the
     * server verify each. The listener gets whether there were any; whenVerified runs once all are
     * answered. Without a store there are none.
     */
    public void verify(Consumer<Boolean> listener) {
        startConnection(connected -> {
            if (!connected) {
                onVerified();
                listener.accept(false);
                return;
            }
            queryPurchases(() -> {
                List<Purchase> receipts = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged())
                        receipts.add(purchase);
                }
                verifyReceipts(receipts);
                listener.accept(!receipts.isEmpty());
            });
        });
    }

    private void verifyReceipts(List<Purchase> receipts) {
        if (receipts.isEmpty()) {
            onVerified();
            return;
        }
        int[] pending = {receipts.size()};
        SubscriptionHelper.SubscriptionListener countDown = new SubscriptionHelper.SubscriptionListener() {
            @Override
            public void onSuccess(String orderId, Purchase purchase) {
                if (--pending[0] == 0) onVerified();
            }

            @Override
            public void onError(SubscriptionHelper.SubscriptionResult result) {
                if (--pending[0] == 0) onVerified();
            }
        };
        UserManager user = UserManager.getInstance(activity);
        for (Purchase receipt : receipts) {
            SubscriptionHelper.verifyPurchase(activity, user, receipt, countDown);
        }
    }

    private void onVerified() {
        verified = true;
        billingClient.endConnection();
        for (Runnable listener : verifiedListeners) {
            listener.run();
        }
        verifiedListeners.clear();
    }

    /**
     * Runs now if verify has finished, else when it does.
     */
    public void whenVerified(Runnable listener) {
        if (verified) {
            listener.run();
        } else {
            verifiedListeners.add(listener);
        }
    }
}
