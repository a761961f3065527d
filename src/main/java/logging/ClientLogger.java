package logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * The client log id that requests send as "t". It is kept in the "ClientLogger" preferences;
 * while none is stored the getters return null and callers leave "t" out.
 */
public class ClientLogger {
    private static final String PREFS = "ClientLogger";
    private static final String KEY_ID = "t";

    public static String getStoredDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getString(KEY_ID, null);
    }

    public static String getClientId(Context context) {
        return getStoredDeviceId(context);
    }

    public static String getSessionToken(Context context) {
        return getStoredDeviceId(context);
    }

    /** The device's own id, for when none is stored. */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
