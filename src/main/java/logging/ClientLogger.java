package logging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import app.content2.Logger2;

/**
 * Keeps this install's client id, sent to the server as the "t" parameter, and the last purchase
 * that the server verified.
 */
public class ClientLogger {
    private static final String PREFS = "ClientLogger";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Null until getDeviceId has made one.
     */
    public static String getStoredDeviceId(Context context) {
        return prefs(context).getString("deviceId", null);
    }

    /**
     * Made once, as a random UUID, and kept for the life of the install.
     */
    public static synchronized String getDeviceId(Context context) {
        String deviceId = getStoredDeviceId(context);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs(context).edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }

    public static String getClientId(Context context) {
        return getDeviceId(context);
    }

    public static String getTrackingId(Context context) {
        return getDeviceId(context);
    }

    public static String getSessionToken(Context context) {
        return getDeviceId(context);
    }

    /**
     * The product of the last logged purchase, or null.
     */
    public static String getSku(Context context) {
        return prefs(context).getString("sku", null);
    }

    public static void logPurchase(Context context, String sku, String purchaseToken, String orderId) {
        prefs(context).edit()
                .putString("sku", sku)
                .putString("purchaseToken", purchaseToken)
                .putString("orderId", orderId)
                .apply();
        Logger2.log("ClientLogger", "Purchase: " + sku + " [" + orderId + "]");
    }
}
