/*
 * Implements the billing contract on the Play Billing client. querySkuDetails builds a
 * subscription query, and onSkuDetailsResponse filters and orders the returned offers before
 * posting them to the callback on the main thread. launchBillingFlow starts either a new purchase
 * or a replacement of an existing subscription. reportPurchase passes a purchase to
 * SubscriptionHelper for verification and logs it when verification succeeds. A failed query goes
 * through shouldRetry, which can re-run the same query through retryQuerySkuDetails.
 */
package app.billing2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.pridara.duchinese.models.UserManager;

import app.subscriptions.SubscriptionHelper;
import logging.ClientLogger;

import app.billing.ProductInfo;
import app.billing.SubscriptionProduct;
import app.resources.BooleanFlags;

public class GoogleBillingManager extends BillingManager {
    /**
     * Every product id below is built from this prefix, so the release flag decides which whole
     * set of ids is used.
     */
    private static final String appPrefix = BooleanFlags.isReleaseOn() ? "du" : "yomu";
    private final BillingClient billingClient;
    private final Context context;
    /**
     * When no explicit ids are queried, this list filters which offers are kept. Its order also
     * sets the sort order of every result list.
     */
    public static List<String> subscriptionIds = Arrays.asList(
            appPrefix + ".subscription/p1m",
            appPrefix + ".subscription/p1m/introprice",
            appPrefix + ".subscription/p6m",
            appPrefix + ".subscription/p6m/introprice",
            appPrefix + ".subscription/p1y",
            appPrefix + ".subscription/p1y/introprice"
    );

    public GoogleBillingManager(BillingClient billingClient, Context context) {
        this.billingClient = billingClient;
        this.context = context;
    }

    private void retryQuerySkuDetails(BillingManager.BillingCallback billingCallback, List<String> list) {
        querySkuDetails(billingCallback, list);
    }

    /**
     * returnRecurring is true when the caller passed explicit ids, and then every offer is kept.
     * Otherwise only offers whose id appears in subscriptionIds survive. Products with no
     * subscription offer details are skipped.
     */
    private void onSkuDetailsResponse(boolean returnRecurring, BillingManager.BillingCallback billingCallback, List<String> list, BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<ProductInfo> products = new ArrayList<>();
            for (ProductDetails productDetails : productDetailsResult.getProductDetailsList()) {
                if (productDetails.getSubscriptionOfferDetails() == null) {
                    continue;
                }
                for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails()) {
                    SubscriptionProduct subscriptionProduct = new SubscriptionProduct(productDetails, offerDetails);
                    if (subscriptionIds.contains(subscriptionProduct.getId()) || returnRecurring) {
                        products.add(subscriptionProduct);
                    }
                }
            }
            // Ids missing from subscriptionIds have index -1, so they sort ahead of listed ones.
            // For example, a p1m offer (index 0) comes before a p6m offer (index 2).
            // Collections.sort is stable, so unlisted offers keep their relative order.
            Collections.sort(products, (product, product2) -> {
                return subscriptionIds.indexOf(product.getId()) - subscriptionIds.indexOf(product2.getId());
            });
            // The products are handed to the callback on the main thread, whatever thread the
            // query result arrives on.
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
    public BillingResult launchBillingFlow(Activity activity, ProductInfo productInfo, Purchase purchase) {
        String offerToken = productInfo.getOfferToken2();
        List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
        productList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productInfo.getProductDetails()).setOfferToken(offerToken).build());
        BillingFlowParams billingFlowParams;
        // A plain purchase flow is used when there is no prior purchase, when it lists no
        // products, or when its first product id matches the product being bought. Otherwise the
        // flow becomes a subscription update.
        if (purchase == null || purchase.getProducts().isEmpty() || productInfo.getProductDetails().getProductId().equals(purchase.getProducts().get(0))) {
            billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).build();
        } else {
            // Switching from an existing subscription replaces the old purchase
            String oldToken = purchase.getPurchaseToken();
            // The update carries the old purchase token and replacement mode 1.
            billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(oldToken).setSubscriptionReplacementMode(1).build()
            ).build();
        }
        // Only the client's immediate launch result is returned to the caller.
        return billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    @Override
    public void querySkuDetails(BillingManager.BillingCallback billingCallback, List<String> skuIds) {
        // An empty id list queries the single product prefix + ".subscription" and filters its
        // offers by subscriptionIds. A non-empty list queries those ids as "subs" products and
        // keeps every offer.
        boolean returnRecurring = !skuIds.isEmpty();
        List<String> productsToList = skuIds.isEmpty() ? subscriptionSkus() : skuIds;
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String skuId: productsToList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(skuId).setProductType("subs").build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // The original skuIds is passed on, not productsToList, so a retry repeats the same
            // empty-or-explicit decision.
            onSkuDetailsResponse(returnRecurring, billingCallback, skuIds, billingResult, productDetailsList);
        });
    }

    @Override
    public void reportPurchase(Purchase purchase) {
        Context context = this.context;
        // Verification errors are ignored. On success, the first product id is logged with the
        // token and device id, and purchases with no products are not logged.
        SubscriptionHelper.verifyPurchase(context, UserManager.getInstance(context), purchase, new SubscriptionHelper.SubscriptionListener() {
            @Override
            public void onError(SubscriptionHelper.SubscriptionResult subscriptionResult) {
            }

            @Override
            public void onSuccess(String deviceID, Purchase purchase) {
                if (!purchase.getProducts().isEmpty()) {
                    ClientLogger.logPurchase(GoogleBillingManager.this.context, purchase.getProducts().get(0), purchase.getPurchaseToken(), deviceID);
                }
            }
        });
    }
}
