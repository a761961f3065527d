/*
 * Central point for network calls: a single shared instance owns a Volley request queue and an
 * image loader with a small in-memory bitmap cache, both built from the application context.
 * Requests sent through addToRequestQueue get a default retry policy unless they already carry
 * their own. URIs are built from the static baseUrl, and buildUserAgent makes the header the
 * request classes send. The static appContext is set by the first getInstance call; until then the
 * version in the User-Agent reads "?".
 */
package app.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.collection.LruCache;

import app.resources.BooleanFlags;
import app.reader.study.LessonFilterSettings;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.lang.ref.WeakReference;
import java.util.Map;

// Reusable singleton class
public class ApiClient {
    /** The server every call goes to; the start and the tests point it elsewhere (-Dduchinese.baseUrl). */
    public static String baseUrl = System.getProperty("duchinese.baseUrl", "https://api.storyapp.example/");

    /**
     * Holds its target only through a weak reference, so a posted callback does not keep it alive;
     * run does nothing once the target has been collected. The listener itself is held strongly.
     */
    public static class WeakCallbackRunnable<T> implements Runnable {
        WeakReference<T> ref;
        WeakCallbackRunnable.Callback<T> listener;

        public WeakCallbackRunnable(T ref, WeakCallbackRunnable.Callback<T> listener) {
            this.ref = new WeakReference<>(ref);
            this.listener = listener;
        }

        @Override
        public void run() {
            T ref = this.ref.get();
            if (ref != null) {
                this.listener.onResult(ref);
            }
        }

        public interface Callback<T> {
            void onResult(T t);
        }
    }

    private static ApiClient instance;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private static Context appContext;

    /**
     * Rewrites the platform's http.agent by replacing its leading product/version token and
     * keeping the rest. Example: "Dalvik/2.1.0 (Linux; U; Android 13)" becomes "StoryApp/3.2 (120)
     * Android (Linux; U; Android 13)" in a release build.
     */
    public static String buildUserAgent() {
        String flavor;
        if (BooleanFlags.isReleaseOn()) {
            flavor = "StoryApp";
        } else {
            flavor = "TaleApp";
        }

        String versionName = "?";
        if (appContext != null) {
            try {
                PackageManager manager = appContext.getPackageManager();
                PackageInfo info = manager.getPackageInfo(appContext.getPackageName(), 0);
                versionName = info.versionName + " (" + info.versionCode + ")";
            } catch (PackageManager.NameNotFoundException e) {}
        }

        String defaultUserAgent = System.getProperty("http.agent");
        return defaultUserAgent.replaceAll("^[^/]+/[^\\s]+", flavor + "/" + versionName + " Android");
    }

    /**
     * Attempts 1 to 4 map to 5000 ms; every other value, including 0 and negatives, maps to 30000
     * ms.
     */
    public static int retryTimeout(int attempt) {
        if (attempt == 1 || attempt == 2 || attempt == 3 || attempt == 4) {
            return 5000;
        } else {
            return 30000;
        }
    }

    private void applyRetryPolicy(Request<?> req) {
        // A timeout other than Volley's default means the caller already chose a policy, so that
        // policy is kept.
        if (req.getRetryPolicy().getCurrentTimeout() != DefaultRetryPolicy.DEFAULT_TIMEOUT_MS) {
            return;
        }

        // 15 s first timeout, one retry, backoff multiplier 1: Volley adds timeout times
        // multiplier before retrying, so the retry waits 30 s.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                15000,
                1,
                1);
        req.setRetryPolicy(retryPolicy);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        this.applyRetryPolicy(req);
        getRequestQueue().add(req);
    }

    /** Adds the user's lesson filter (levels, hide_studied) to a list request when apply is set. */
    public void addFilterParams(Uri.Builder builder, LessonFilterSettings filter, boolean apply) {
        if (!apply) {
            return;
        }
        for (Map.Entry<String, String> param : filter.getFilterParams(filter.getFilters(), filter.isHideStudiedLessons(), null).entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
    }

    public Uri.Builder buildApiUri() {
        return this.baseUri().appendEncodedPath("api/v2");
    }

    public Uri.Builder baseUri() {
        return this.buildUri("");
    }

    public Uri.Builder buildUri(String path) {
        // An absolute URL (a next page, a course's lessons) is kept; a path is resolved against
        // the base URL, whose trailing slash a leading one replaces.
        if (Uri.parse(path).getScheme() != null) {
            return Uri.parse(path).buildUpon();
        }
        Uri uri = Uri.parse(baseUrl + (path.startsWith("/") && baseUrl.endsWith("/") ? path.substring(1) : path));
        return uri.buildUpon();
    }

    private ApiClient(Context context) {
        // Must be stored before getRequestQueue runs, because that method reads it to build the
        // queue.
        appContext = context.getApplicationContext();
        this.requestQueue = getRequestQueue();

        this.imageLoader = new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    private final LruCache<String, Bitmap>
                            cache = new LruCache<String, Bitmap>(15);

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }
                });
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the context passed on later
     * calls is ignored.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            requestQueue = Volley.newRequestQueue(this.appContext);
        }
        return requestQueue;
    }
}
