/*
 * verifyPurchase builds a JSON body from the user's uuid and token plus the purchase's store
 * fields, queues it as a Volley POST through the shared ApiClient, and reports back through
 * SubscriptionListener. resultOf sorts failures into one of three SubscriptionResult values.
 */
package app.subscriptions;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.pridara.duchinese.models.UserManager;

import app.net.ApiClient;

/**
 * Sends a store purchase to the server (POST purchases), which checks the receipt with the store
 * and acknowledges it. The subscription itself is read from the server, never from here.
 */
public class SubscriptionHelper {
    /**
     * Only failures are listed here; a success goes through onSuccess instead.
     */
    public enum SubscriptionResult {
        NETWORK_ERROR,
        VERIFICATION_FAILED,
        UNKNOWN_ERROR
    }

    public interface SubscriptionListener {
        void onSuccess(String orderId, Purchase purchase);

        void onError(SubscriptionResult result);
    }

    /**
     * Returns at once; the listener is called later when the request finishes, or straight away if
     * the body cannot be built.
     */
    public static void verifyPurchase(Context context, UserManager user, Purchase purchase, SubscriptionListener listener) {
        ApiClient apiClient = ApiClient.getInstance(context);
        String url = apiClient.buildApiUri().appendEncodedPath("purchases").toString();
        JSONObject body = new JSONObject();
        try {
            JSONObject userNode = new JSONObject();
            userNode.put("uuid", user.getUuid());
            userNode.put("token", user.getToken());
            body.put("user", userNode);
            JSONObject purchaseNode = new JSONObject();
            purchaseNode.put("platform", "android");
            purchaseNode.put("package_name", purchase.getPackageName());
            // A purchase can name several products, but only the first is sent; with none, putting
            // null leaves product_id out of the body.
            purchaseNode.put("product_id", purchase.getProducts().isEmpty() ? null : purchase.getProducts().get(0));
            purchaseNode.put("purchase_token", purchase.getPurchaseToken());
            purchaseNode.put("order_id", purchase.getOrderId());
            body.put("purchase", purchaseNode);
        } catch (JSONException e) {
            // No request is queued on this path, so the listener hears nothing more for this call.
            listener.onError(SubscriptionResult.UNKNOWN_ERROR);
            return;
        }

        // The response body is ignored: any success answer counts, and the order id handed back is
        // the purchase's own.
        apiClient.addToRequestQueue(new JsonObjectRequest(Request.Method.POST, url, body,
                response -> listener.onSuccess(purchase.getOrderId(), purchase),
                error -> listener.onError(resultOf(error))));
    }

    /**
     * No answer is a network error; a 4xx answer means the server rejected the receipt.
     */
    private static SubscriptionResult resultOf(VolleyError error) {
        if (error instanceof NetworkError || error instanceof TimeoutError)
            return SubscriptionResult.NETWORK_ERROR;
        // Reached only after the connection cases, so only errors that carried an answer get here;
        // for example 422 gives VERIFICATION_FAILED, while 503 gives UNKNOWN_ERROR.
        if (error.networkResponse != null && error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode < 500)
            return SubscriptionResult.VERIFICATION_FAILED;
        return SubscriptionResult.UNKNOWN_ERROR;
    }
}
