/*
 * Keeps this device's anonymous user identity and profile settings in the private "User"
 * preferences and the default shared preferences, and keeps them in step with the server.
 * Registration runs as a chain: register() either reuses stored credentials or asks for new ones
 * with requestDeviceToken, saves them through handleTokenResult and saveCredentials, confirms them
 * with registerDevice, and then pushes the profile with syncUser. Every network step retries
 * itself through a main-thread Handler, usually after 5 s when no HTTP reply came back and 15 s
 * otherwise. The class also runs version-based migrations in upgradeIfNeeded, fetches and caches
 * an introductory offer, and hands account operations to AccountService.
 */
package org.pridara.duchinese.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import app.net.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import db.UserNotificationHelper;

import app.cache.IntroductoryOfferCache;
import app.cache.ReadStatisticsStore;
import cache.ReadingCache;
import app.cache.StudySessionStore;

import app.content2.Analytics;
import app.content2.JsonMapper;

import app.net.ApiClient;
import app.net.JsonNodeRequest;

import app.reader.study.ContinueStudyingService;
import app.reader.study.IntHolder;

import app.resources.BooleanFlags;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.pridara.duchinese.models.json.JsonIntroductoryOffer;

/**
 * Process-wide singleton obtained through getInstance; its IntHolder value is the daily study goal
 * in words, stored under "studyGoalWords".
 */
public class UserManager implements IntHolder {
    private final Context context;
    /**
     * Separate queue with no cache and a single network thread, so profile PUTs from syncUser go
     * out one at a time; the same queue is passed to AccountService. The token, device and offer
     * requests go through ApiClient's queue instead.
     */
    private RequestQueue requestQueue;
    /**
     * Each of these three fields holds the request currently in flight, so a new call can cancel
     * the earlier one before issuing its own.
     */
    private JsonObjectRequest registerRequest;
    private JsonObjectRequest registerDeviceRequest;
    private JsonNodeRequest introOfferRequest;
    private final AccountService accountService;
    /**
     * Bound to the main looper, so every delayed retry in this class runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Number of user sync requests in flight; at most two at a time.
    private int pendingSyncCount = 0;
    private static UserManager instance;

    private interface SyncCallback {
        void onFailure();
        void onSuccess();
    }

    private interface CredentialsCallback {
        void onCredentials(String uuid, String token);
    }

    /**
     * Keeps only the application context, so the singleton does not hold on to an Activity. Legacy
     * study migration runs once here, when the singleton is first created.
     */
    private UserManager(Context context) {
        this.context = context.getApplicationContext();

        this.requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1);
        requestQueue.start();

        accountService = new AccountService(this, this.context, requestQueue);
        migrateLegacyStudies();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("User", Context.MODE_PRIVATE);
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isSubscribed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isSubscribed", false);
    }

    /**
     * Defaults to true, so syncUser sends nothing until resetSync has cleared the flag at least
     * once.
     */
    private boolean isSynchronized() {
        return getPreferences().getBoolean("isSynchronized", true);
    }

    /**
     * If the synchronous commit fails, register() starts again; because the device is still
     * unregistered, it goes back to reusing or requesting credentials.
     */
    private void handleTokenResult(SyncCallback callback, String uuid, String token) {
        if (saveCredentials(uuid, token))
            registerDevice(uuid, token, callback);
        else
            register();
    }

    /**
     * Any exception is logged and swallowed, so a failed migration cannot stop the constructor
     * from completing.
     */
    private void migrateLegacyStudies() {
        try {
            if (ContinueStudyingService.Companion.obtain(context).migrateLegacyStudies(context)) {
                Log.d("User", "Successfully migrated legacy current studies");
            }
        }
        catch (Exception ex) {
            Log.e("User", "Failed to migrate legacy current studies", ex);
        }
    }

    /**
     * Asks the server for a fresh uuid/token pair with a GET to user_devices/new, tagged with the
     * Android ID when one exists. The callback fires only when both fields are present; every
     * other outcome retries with no attempt limit.
     */
    private void requestDeviceToken(CredentialsCallback callback) {
        ApiClient apiClient = ApiClient.getInstance(context);
        final Uri.Builder uriBuilder = apiClient.buildApiUri()
                .appendEncodedPath("user_devices/new");
        String androidId = getAndroidId(context);
        if (androidId != null)
            uriBuilder.appendQueryParameter("vendor_id", androidId);

        // Cancelling first leaves at most one token request outstanding.
        if (registerRequest != null)
            registerRequest.cancel();

        final Runnable retry = new Runnable() {
            @Override
            public void run() {
                requestDeviceToken(callback);
            }
        };

        registerRequest = new JsonObjectRequest(Request.Method.GET, uriBuilder.toString(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null body is treated as a bad reply and retried after 15 s.
                        if (response == null) {
                            handler.postDelayed(retry, 15000);
                        }
                        else {
                            registerRequest = null;
                            String uuid = null, token = null;
                            try {
                                uuid = response.getString("uuid");
                                token = response.getString("token");
                            }
                            catch (JSONException ignored) { }
                            if (uuid == null || token == null) {
                                handler.postDelayed(retry, 15000);
                            }
                            else
                                callback.onCredentials(uuid, token);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                registerRequest = null;
                // No networkResponse means no HTTP reply came back at all (for example a timeout
                // or no connectivity), so the retry comes sooner than it does for a server error.
                if (error.networkResponse == null) {
                    handler.postDelayed(retry, 5000);
                }
                else {
                    handler.postDelayed(retry, 15000);
                }
            }
        })
        {
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.IMMEDIATE;
            }
        };
        apiClient.addToRequestQueue(registerRequest);
    }

    /**
     * A null argument removes the key rather than storing null. commit() writes synchronously and
     * returns whether the write succeeded, which handleTokenResult uses to choose its next step.
     */
    private boolean saveCredentials(String uuid, String token) {
        SharedPreferences.Editor pref = getPreferences().edit();
        if (uuid != null)
            pref.putString("uuid", uuid);
        else
            pref.remove("uuid");
        if (token != null)
            pref.putString("token", token);
        else
            pref.remove("token");
        return pref.commit();
    }

    public static void setContentfulEnvironment(Context context, String environment) {
        context.getSharedPreferences("DebugPreferences", Context.MODE_PRIVATE)
                .edit()
                .putString("contentful_environment", environment)
                .apply();
    }

    private void setRegistered(boolean registered) {
        getPreferences().edit().putBoolean("isRegistered", registered).apply();
    }

    /**
     * Logs and stores the flag when it changes, or when it has never been stored. Example: the
     * first call with false stores and logs it but posts no notification; a later call with true
     * logs, stores and notifies; repeating true does nothing.
     */
    public static void setSubscribed(Context context, boolean subscribed) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean contains = defaultPrefs.contains("isSubscribed");
        if (subscribed != defaultPrefs.getBoolean("isSubscribed", false) || !contains) {
            Analytics.logSubscribed(subscribed);
            defaultPrefs.edit().putBoolean("isSubscribed", subscribed).apply();
            // Only notify on a change, not on the first stored value.
            if (contains)
                UserNotificationHelper.postSubscriptionChanged();
        }
    }

    private void setLastClientVersion(int version) {
        getPreferences().edit().putInt("lastClientVersion", version).apply();
    }

    /**
     * Sends the current reading-display preferences to analytics; upgradeIfNeeded calls it on a
     * fresh install or while the user is not yet ready.
     */
    private void updateAnalyticsProperties() {
        if (context == null)
            return;

        Analytics.logTransliterationMode(AppPreferences.getTextDisplayMode(context));
        Analytics.logFontFamily(AppPreferences.getCharacterSet(context));
        Analytics.logShowHskUnderline(AppPreferences.isPinyinShown(context));
        Analytics.logDifficultCharactersOnly(AppPreferences.isTransliterationEnabled(context));
        Analytics.logShowTransliteration(AppPreferences.isSentenceTranslationHidden(context));
    }

    private int getLastClientVersion() {
        return getPreferences().getInt("lastClientVersion", 0);
    }

    /**
     * POSTs {"user":{"uuid","token"}} to user_devices to confirm the credentials. Success calls
     * onSuccess; a 401 calls onFailure; any other error schedules the same call again.
     */
    private void registerDevice(final String uuid, final String token,
                                final SyncCallback callback) {
        ApiClient apiClient = ApiClient.getInstance(context);
        final Uri.Builder uriBuilder = apiClient.buildApiUri()
                .appendEncodedPath("user_devices");

        JSONObject payload = new JSONObject();
        try {
            JSONObject jsonUser = new JSONObject();
            jsonUser.put("uuid", uuid);
            jsonUser.put("token", token);
            payload.put("user", jsonUser);
        }
        catch (JSONException ex) {
            // A payload that cannot be built is reported as a failure, which makes register()
            // clear the credentials and start again.
            callback.onFailure();
            return;
        }

        final Runnable retry = new Runnable() {
            @Override
            public void run() {
                registerDevice(uuid, token, callback);
            }
        };

        if (registerDeviceRequest != null)
            registerDeviceRequest.cancel();

        registerDeviceRequest = new JsonObjectRequest(Request.Method.POST, uriBuilder.toString(), payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        registerDeviceRequest = null;
                        callback.onSuccess();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                registerDeviceRequest = null;
                if (error.networkResponse == null) {
                    handler.postDelayed(retry, 5000);
                }
                else if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    callback.onFailure();
                }
                else {
                    handler.postDelayed(retry, 15000);
                }
            }
        })
        {
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.IMMEDIATE;
            }
        };
        apiClient.addToRequestQueue(registerDeviceRequest);
    }

    private String getEstimatedLevel() {
        return getPreferences().getString("estimatedLevel", null);
    }

    /**
     * The stored value "1" means traditional characters; a missing key defaults to "0".
     */
    private boolean isTraditionalHanzi() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return "1".equals(defaultPrefs.getString("pref_key_character_set", "0"));
    }

    /**
     * Synchronized so that two threads calling this for the first time still create only one
     * instance.
     */
    public static synchronized UserManager getInstance(Context context) {
        if (instance == null)
            instance = new UserManager(context);

        return instance;
    }

    @Override
    public int getValue() {
        return getPreferences().getInt("studyGoalWords", 20);
    }

    @Override
    public void setValue(int value) {
        getPreferences().edit().putInt("studyGoalWords", value).apply();
    }

    public String getLevel() {
        return getPreferences().getString("level", null);
    }

    public boolean isNeedsFullSync() {
        return getPreferences().getBoolean("needsFullSync", false);
    }

    public String getToken() {
        return getPreferences().getString("token", null);
    }

    /**
     * Returns null unless the device is registered and both credentials are stored, so callers
     * must handle null.
     */
    public ObjectNode buildUserNode() {
        if (!isRegistered() || getUuid() == null || getToken() == null)
            return null;

        ObjectNode userNode = JsonNodeFactory.instance.objectNode();
        userNode.put("uuid", getUuid());
        userNode.put("token", getToken());
        return userNode;
    }

    public String getUuid() {
        return getPreferences().getString("uuid", null);
    }

    /**
     * Ready only after a level has been chosen and registration has finished.
     */
    public boolean isReadyToUse() {
        return getLevel() != null && isRegistered();
    }

    public boolean hasCharacterSetPreference() {
        return PreferenceManager.getDefaultSharedPreferences(context).contains("pref_key_character_set");
    }

    public boolean hasEmail() {
        // The string "-1" counts as no email, so a stored "-1" makes this return false.
        return getEmail() != null && !getEmail().equals("-1");
    }

    public boolean isReceiptVerifying() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("receiptVerifying", false);
    }

    public boolean isRegistered() {
        return getPreferences().getBoolean("isRegistered", false);
    }

    /**
     * Cancels any pending offer request and stops if an offer is already cached. Otherwise it GETs
     * the offer for this platform and device, stamps it with the current time, caches it, logs it
     * and posts a notification. Parse failures and network errors both schedule a retry with a
     * delay from ApiClient.retryTimeout.
     */
    public void fetchIntroductoryOffer() {
        cancelIntroOfferRequest();

        if (getIntroductoryOffer() != null)
            return;

        ApiClient apiClient = ApiClient.getInstance(context);
        Uri.Builder uriBuilder = apiClient.buildApiUri()
                .appendEncodedPath("user_devices/introductory_offer")
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("vendor_id", UserManager.getAndroidId(context));

        // A one-element array lets the anonymous listeners below increment a captured counter.
        final int[] attempts = {0};
        final Runnable retry = new Runnable() {
            @Override
            public void run() {
                attempts[0]++;
                fetchIntroductoryOffer();
            }
        };

        introOfferRequest = new JsonNodeRequest(Request.Method.GET, uriBuilder.toString(),
                new Response.Listener<JsonNode>() {
                    @Override
                    public void onResponse(JsonNode response) {
                        try {
                            JsonParser parser = JsonMapper.getInstance().treeAsTokens(response);
                            JsonIntroductoryOffer offer = parser.readValueAs(JsonIntroductoryOffer.class);
                            // The start date is the device clock at the moment the offer is
                            // received, not a server value.
                            offer.setStartDate(new Date());

                            IntroductoryOfferCache cache = IntroductoryOfferCache.getInstance(context);
                            cache.writeOffer(offer);

                            Analytics.logIntroductoryOffer(offer);

                            UserNotificationHelper.postIntroductoryOfferSynced();
                        } catch (Exception ex) {
                            // Something went wrong, so retry
                            int timeout = ApiClient.retryTimeout(attempts[0]);
                            handler.postDelayed(retry, timeout);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Try again
                int timeout = ApiClient.retryTimeout(attempts[0]);
                handler.postDelayed(retry, timeout);
            }
        })
        {
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.HIGH;
            }
        };

        apiClient.addToRequestQueue(introOfferRequest);
    }

    public void setYyGrammarIntroShown(boolean grammarHintShown) {
        getPreferences().edit().putBoolean("yyGrammarIntroShown", grammarHintShown).apply();
    }

    /**
     * Does nothing once registered. On failure the stored credentials are wiped and register()
     * runs again 10 s later, so the next attempt requests a fresh token. On success it marks the
     * device registered, notifies listeners and starts a profile sync.
     */
    public void register() {
        if (isRegistered())
            return;

        final SyncCallback callback = new SyncCallback() {
            @Override
            public void onFailure() {
                saveCredentials(null, null);
                // Give it some time.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UserManager.this.register();
                    }
                }, 10000);
            }

            @Override
            public void onSuccess() {
                setRegistered(true);
                UserNotificationHelper.postUserRegistrationFinished();
                syncUser();
            }
        };

        // Reuse any existing credentials we may have.
        if (getUuid() != null && getToken() != null) {
            // If the server answers 401 to these stored credentials, onFailure clears them and the
            // retry takes the requestDeviceToken path.
            registerDevice(getUuid(), getToken(), callback);
            return;
        }

        // The lambda adapts the token result into the save-then-confirm step that shares the same
        // SyncCallback.
        requestDeviceToken((uuid, token) -> handleTokenResult(callback, uuid, token));
    }

    /**
     * Returns the reading filters and the study goal of 20 to their defaults, and clears the
     * continue-studying storage, reading statistics and any cached introductory offer.
     */
    public void reset() {
        setFilterLevels(null);
        setFilterHideStudied(false);
        setValue(20);
        setEstimatedLevel(null);

        ContinueStudyingService.Companion.obtain(context).resetStorage();

        ReadStatisticsStore.getInstance(context).reset();

        // Introductory offers
        IntroductoryOfferCache.getInstance(context).clearOffer();
    }

    // User content
    public Request signOut(AccountService.AuthCallback callback) {
        // These account methods forward to AccountService and return its Volley Request, so
        // callers can cancel it.
        return accountService.signOut(callback);
    }

    public Request login(String email, String password, final AccountService.AuthCallback callback) {
        return accountService.signIn(email, password, callback);
    }

    public Request deleteAccount(AccountService.AuthCallback callback) {
        return accountService.deleteAccount(callback);
    }

    public Request signUp(String email, String password, boolean emailSubscribed,
                                AccountService.SignUpCallback callback) {
        return accountService.signUp(email, password, emailSubscribed, callback);
    }

    /**
     * The string "-1" is stored like any other value but skips the login analytics event.
     */
    public void setEmail(String email) {
        getPreferences().edit().putString("email", email).apply();
        if (!("-1".equals(email)))
            Analytics.logLoggedIn(hasEmail());
    }

    /**
     * A null level is ignored. Listeners are notified only when the value changes: storing "A" and
     * then "A" again writes and notifies just once.
     */
    public void setEstimatedLevel(String level) {
        String estimated = getEstimatedLevel();
        if (level != null && !level.equals(estimated)) {
            getPreferences().edit().putString("estimatedLevel", level).apply();
            UserNotificationHelper.postEstimatedLevelChanged();
        }
    }

    public void setFilterHideStudied(boolean hide) {
        getPreferences().edit().putBoolean("filterHideStudied", hide).apply();
    }

    /**
     * A null list is stored as a null set, which removes the key, so getFilterLevels returns null
     * afterwards.
     */
    public void setFilterLevels(List<String> levels) {
        Set<String> levelSet = null;
        if (levels != null)
            levelSet = new HashSet<>(levels);
        getPreferences().edit().putStringSet("filterLevels", levelSet).apply();
    }

    /**
     * Returns false for null. An unchanged token returns true without writing. A new token is
     * committed synchronously and, on success, marks the profile unsynchronized and triggers a
     * sync so the server learns the new value.
     */
    public boolean setGcmToken(String token) {
        if (token == null)
            return false;

        if (token.equals(getGcmToken()))
            return true;

        boolean updated = getPreferences().edit().putString("gcmToken", token).commit();
        if (updated)
            resetSync();

        return updated;
    }

    /**
     * The level is committed synchronously and then pushed to the server through resetSync; a null
     * level removes the key.
     */
    public boolean setLevel(String level) {
        boolean updated = getPreferences().edit().putString("level", level).commit();
        if (updated)
            resetSync();

        return updated;
    }

    public void setNeedsFullSync(boolean trigger) {
        getPreferences().edit().putBoolean("needsFullSync", trigger).apply();
    }

    /**
     * Uses commit() rather than apply(), so the flag is on disk when this method returns.
     */
    public void setReceiptVerifying(boolean isVerifying) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("receiptVerifying", isVerifying)
                .commit();
    }

    public void setGrammarInfoShown(boolean grammarHintShown) {
        getPreferences().edit().putBoolean("grammarInfoShown", grammarHintShown).apply();
    }

    public void cancelIntroOfferRequest() {
        if (introOfferRequest != null) {
            introOfferRequest.cancel();
        }
    }

    public void setTraditionalHanzi(boolean isTraditional) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_key_character_set", isTraditional ? "1" : "0").commit();
    }

    /**
     * Runs one-time migrations when the installed versionCode differs from the last recorded one.
     * A fresh install (last version 0) or a user who is not ready only records the version and
     * reports analytics. Thresholds add up: an upgrade from 1000 logs the login state, sets the
     * grammar flag, clears the reading cache and purges deleted sessions, but skips the full-sync
     * flag, whose threshold is 963.
     */
    public void upgradeIfNeeded() {
        int currentVersion = 0;
        try {
            if (context != null)
                currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException ex) {
            return;
        }

        // No usable versionCode means there is nothing to compare, so nothing is recorded.
        if (currentVersion == 0)
            return;

        int lastVersion = getLastClientVersion();

        if (lastVersion == 0 || !isReadyToUse()) {
            setLastClientVersion(currentVersion);
            updateAnalyticsProperties();
            return;
        }

        // An unchanged version returns without rewriting the stored value.
        if (currentVersion == lastVersion)
            return;

        if (lastVersion <= 1089)
            Analytics.logLoggedIn(hasEmail());

        if (lastVersion <= 963) {
            setNeedsFullSync(true);
        }

        if (lastVersion <= 2516) {
            if (BooleanFlags.isReleaseOn())
                setGrammarInfoShown(true);
        }

        if (lastVersion <= 2516) {
            if (BooleanFlags.isReleaseOn())
                setGrammarInfoShown(true);
        }

        if (lastVersion <= 3030) {
            // Reset cached content
            ReadingCache.from(context).clear();
        }

        if (lastVersion <= 3580) {
            try {
                StudySessionStore.from(context).purgeDeleted(null);
            }
            catch (Exception ignored) {}
        }

        // The version is saved only after the migrations above, so an interruption before this
        // line makes them run again on the next launch.
        setLastClientVersion(currentVersion);
    }

    public boolean isGrammarInfoShown() {
        return getPreferences().getBoolean("grammarInfoShown", false);
    }

    /**
     * Falls back to "master" when no environment has been set.
     */
    public String getContentfulEnvironment(Context context) {
        return context.getSharedPreferences("DebugPreferences", Context.MODE_PRIVATE)
                .getString("contentful_environment", "master");
    }

    /**
     * Always false when the release flag is on; otherwise true until setYyGrammarIntroShown(true)
     * has been called.
     */
    public boolean shouldShowGrammarIntro() {
        if (BooleanFlags.isReleaseOn())
            return false;

        return !getPreferences().getBoolean("yyGrammarIntroShown", false);
    }

    public String getEmail() {
        return getPreferences().getString("email", null);
    }

    /**
     * Clearing the flag first is what lets syncUser send anything; syncUser still does nothing for
     * an unregistered device.
     */
    public void resetSync() {
        setSynchronized(false);
        syncUser();
    }

    /**
     * PUTs the full profile (credentials, level, optional character set and push token) to
     * user_devices on this manager's own queue. Success decrements the counter, and the last
     * completion marks the profile synchronized. An error decrements it and calls syncUser again
     * after 5 s or 15 s, and that call re-checks every guard.
     */
    public void syncUser() {
        if (!isRegistered() || isSynchronized())
            return;

        synchronized (this) {
            // Example: with a count of 0 or 1 the request is sent and the count becomes 1 or 2;
            // with a count of 2 the call returns. This lets a change made while one PUT is in
            // flight be sent again.
            if (pendingSyncCount > 1)
                return;

            pendingSyncCount++;
        }

        ApiClient apiClient = ApiClient.getInstance(context);
        final Uri.Builder uriBuilder = apiClient.buildApiUri()
                .appendEncodedPath("user_devices");

        JSONObject payload = new JSONObject();
        try {
            JSONObject jsonUser = new JSONObject();
            jsonUser.put("uuid", getUuid());
            jsonUser.put("token", getToken());
            jsonUser.put("level", getLevel());
            // Character-set choice is sent only when the release flag is on.
            if (BooleanFlags.isReleaseOn())
                jsonUser.put("traditional_hanzi", isTraditionalHanzi() ? "1" : "0");
            payload.put("user", jsonUser);

            JSONObject jsonGcmToken = new JSONObject();
            // A null push token removes the "token" key, so an empty gcm_token object is sent.
            jsonGcmToken.put("token", getGcmToken());
            payload.put("gcm_token", jsonGcmToken);
        }
        catch (JSONException ex) {
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, uriBuilder.toString(), payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        synchronized (UserManager.this) {
                            pendingSyncCount--;
                            // Marking synchronized waits for the last outstanding PUT, so an
                            // earlier reply cannot flag the profile as synced while a newer one is
                            // still pending.
                            if (pendingSyncCount == 0)
                                setSynchronized(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The retry counts itself again.
                synchronized (UserManager.this) {
                    pendingSyncCount--;
                }

                int timeout = 15000;
                if (error.networkResponse == null) {
                    timeout = 5000;
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        syncUser();
                    }
                }, timeout);
            }
        });

        requestQueue.add(request);
    }

    private void setSynchronized(boolean synced) {
        getPreferences().edit().putBoolean("isSynchronized", synced).apply();
    }

    public boolean isFilterHideStudied() {
        return getPreferences().getBoolean("filterHideStudied", false);
    }

    /**
     * Returns a new list built from the stored set, so its order is not guaranteed; it returns
     * null when no filter is stored.
     */
    public List<String> getFilterLevels() {
        Set<String> levelSet = getPreferences().getStringSet("filterLevels", null);
        List<String> levels = null;
        if (levelSet != null)
            levels = new ArrayList<>(levelSet);
        return levels;
    }

    public String getGcmToken() {
        return getPreferences().getString("gcmToken", null);
    }

    /**
     * A non-null result here is what makes fetchIntroductoryOffer return early.
     */
    public JsonIntroductoryOffer getIntroductoryOffer() {
        return IntroductoryOfferCache.getInstance(context).readOffer();
    }
}
