package app.billing2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.pridara.duchinese.models.UserManager;

import subscription.ClientLogger;
import subscription.SubscriptionHelper;

import app.billing.ProductInfo;
import app.billing.SubscriptionProduct;
import app.resources.BooleanFlags;

public class GoogleBillingManager extends BillingManager {
    /**
     * Fixed at class load by the release flag. Every product id below depends on it.
     */
    private static final String appPrefix = BooleanFlags.isReleaseOn() ? "du" : "yomu";
    private final com.android.billingclient.api.a_2 billingClient;
    private final Context context;
    /**
     * List order sets display order. Ids missing from the list sort first, because indexOf returns
     * -1 for them.
     */
    public static List<String> subscriptionIds = Arrays.asList(
            appPrefix + ".subscription/p1m",
            appPrefix + ".subscription/p1m/introprice",
            appPrefix + ".subscription/p6m",
            appPrefix + ".subscription/p6m/introprice",
            appPrefix + ".subscription/p1y",
            appPrefix + ".subscription/p1y/introprice"
    );

    public GoogleBillingManager(com.android.billingclient.api.a_2 billingClient, Context context) {
        this.billingClient = billingClient;
        this.context = context;
    }

    private void retryQuerySkuDetails(BillingManager.BillingCallback billingCallback, List<String> list) {
        querySkuDetails(billingCallback, list);
    }

    /**
     * When returnRecurring is true, every offer is kept. Otherwise only offers whose id appears in
     * subscriptionIds are kept.
     */
    private void onSkuDetailsResponse(boolean returnRecurring, BillingManager.BillingCallback billingCallback, List<String> list, d_2 billingResult, h_2 productDetailsResult) {
        if (billingResult.c() == 0) {
            List<ProductInfo> products = new ArrayList<>();
            for (f_2 productDetails : productDetailsResult.a()) {
                // Products without an offer list add nothing.
                if (productDetails.e() == null) {
                    continue;
                }
                for (f_2.e_2 offerDetails : productDetails.e()) {
                    SubscriptionProduct subscriptionProduct = new SubscriptionProduct(productDetails, offerDetails);
                    if (subscriptionIds.contains(subscriptionProduct.getId()) || returnRecurring) {
                        products.add(subscriptionProduct);
                    }
                }
            }
            Collections.sort(products, (product, product2) -> {
                return subscriptionIds.indexOf(product.getId()) - subscriptionIds.indexOf(product2.getId());
            });
            // The result is always delivered on the main thread, even when the list is empty.
            new Handler(Looper.getMainLooper()).post(() -> {
                billingCallback.onSkuDetails(products);
            });
        } else if (shouldRetry(billingResult, () -> {
            retryQuerySkuDetails(billingCallback, list);
        })) {
            new Handler(Looper.getMainLooper()).post(billingCallback::onFailure);
        }
    }

    private List<String> subscriptionSkus() {
        return Arrays.asList(appPrefix + ".subscription");
    }

    @Override
    public d_2 launchBillingFlow(Activity activity, ProductInfo productInfo, Purchase purchase) {
        String offerToken = productInfo.getOfferToken2();
        List<c_2.b_2> productList = new ArrayList<>();
        productList.add(c_2.b_2.a().c(productInfo.getProductDetails()).b(offerToken).a());
        c_2 billingFlowParams;
        // A plain purchase is made when there is no existing purchase, when it has no products, or
        // when its first product matches this one. Anything else replaces the old subscription.
        if (purchase == null || purchase.d().isEmpty() || productInfo.getProductDetails().c().equals(purchase.d().get(0))) {
            billingFlowParams = c_2.a().b(productList).a();
        } else {
            // Switching from an existing subscription replaces the old purchase
            String oldToken = purchase.f();
            billingFlowParams = c_2.a().b(productList).c(
                    c_2.c_3.a().b(oldToken).d(1).a()
            ).a();
        }
        return billingClient.a(activity, billingFlowParams);
    }

    @Override
    public void querySkuDetails(BillingManager.BillingCallback billingCallback, List<String> skuIds) {
        // An empty list queries only the base subscription product and filters offers to the known
        // ids.
        boolean returnRecurring = !skuIds.isEmpty();
        List<String> productsToList = skuIds.isEmpty() ? subscriptionSkus() : skuIds;
        List<g_2.b_2> productList = new ArrayList<>();
        for (String skuId: productsToList) {
            // Every query is made with the "subs" product type.
            productList.add(g_2.b_2.a().b(skuId).c("subs").a());
        }
        g_2 params = g_2.a().b(productList).a();
        billingClient.c(params, (billingResult, productDetailsList) -> {
            // The caller's original list is passed on, so a retry keeps the empty-list default
            // behaviour.
            onSkuDetailsResponse(returnRecurring, billingCallback, skuIds, billingResult, productDetailsList);
        });
    }

    @Override
    public void reportPurchase(Purchase purchase) {
        Context context = this.context;
        SubscriptionHelper.verifyPurchase(context, UserManager.getInstance(context), purchase, new SubscriptionHelper.SubscriptionListener() {
            @Override
            public void onFailure(SubscriptionHelper.SubscriptionResult subscriptionResult) {
            }

            @Override
            public void onSuccess(String deviceID, Purchase purchase) {
                // Only the first product id of the purchase is logged.
                if (!purchase.d().isEmpty()) {
                    ClientLogger.logPurchase(GoogleBillingManager.this.context, (String) purchase.d().get(0), purchase.a(), deviceID);
                }
            }
        });
    }
}
