/*
 * Opens a word in an installed dictionary app by sending an ACTION_VIEW intent to one package.
 * findHandle looks that package up through the PackageManager and, by its versionCode, picks one
 * of two LaunchHandle subclasses that differ only in the URI scheme they build; null means the
 * package is not installed. The caller then calls launch on the handle, which packs the words into
 * one string, asks the subclass for the URI and starts the activity.
 */
package app.content2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class DictionaryLauncher {

    /**
     * Holds the target package's ApplicationInfo; launch sets its packageName on the intent so
     * only that app can receive it.
     */
    public abstract static class LaunchHandle {
        private final String key;
        private final ApplicationInfo appInfo;

        protected LaunchHandle(String key, ApplicationInfo appInfo) {
            this.key = key;
            this.appInfo = appInfo;
        }

        public boolean launch(String trad, String simp, String js, Context context) {
            if (trad==null && simp==null) throw new IllegalArgumentException("both trad and simp null");
            // The text is trad, then U+001F, then simp, then, if js is given, another U+001F and
            // js. A null trad or simp leaves its slot empty, so simp "X" alone gives U+001F
            // followed by X.
            StringBuilder builder = new StringBuilder();
            if (trad!=null) builder.append(trad);
            builder.append('\u001f');
            if (simp!=null) builder.append(simp);
            if (js!=null) {
                builder.append('\u001f');
                builder.append(js);
            }

            Intent intent = new Intent();
            intent.setData(buildUri(builder.toString()));
            intent.setPackage(appInfo.packageName);
            intent.setAction(Intent.ACTION_VIEW);

            // open the dictionary in a task of its own
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            //Activity referrers
            intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(
                    "android-app://" + context.getPackageName()));

            // Returns false instead of throwing when no activity in that package resolves the
            // intent.
            try {
                context.startActivity(intent);
                return true;
            }
            catch (ActivityNotFoundException e) {
                return false;
            }
        }

        protected abstract Uri buildUri(String text);

    }

    private static class HanpingHandle extends LaunchHandle {
        private final Uri uri;

        private HanpingHandle(String key, ApplicationInfo appInfo) {
            super(key, appInfo);
            // The base URI with the scheme, key and "word" segments is built once; buildUri
            // appends the text with appendPath, which percent-encodes it, so the U+001F separators
            // and spaces survive as one segment.
            uri = new Uri.Builder().scheme("hanping").appendEncodedPath(key).appendEncodedPath("word").build();
        }

        @Override
        protected Uri buildUri(String text) {
            return uri.buildUpon().appendPath(text).build();
        }
    }

    private static class DictroidHandle extends LaunchHandle {
        private final Uri uri;

        private DictroidHandle(String key, ApplicationInfo appInfo) {
            super(key, appInfo);
            // Same layout as the other handle; only the scheme differs.
            uri = new Uri.Builder().scheme("dictroid").appendEncodedPath(key).appendEncodedPath("word").build();
        }

        @Override
        protected Uri buildUri(String text) {
            return uri.buildUpon().appendPath(text).build();
        }
    }

    private static LaunchHandle createHandle(String key, String packageName, PackageManager packageManager) {
        PackageInfo p;
        try {
            // NameNotFoundException means the package is not installed, and the caller gets null.
            p = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (p == null) return null;
        // versions below 906030000 use the dictroid scheme
        if (p.versionCode < 906030000) return new DictroidHandle(key, p.applicationInfo);
        return new HanpingHandle(key, p.applicationInfo);
    }

    public static LaunchHandle findHandle(PackageManager packageManager) {
        // Only this one package is checked, so a null result means there is no dictionary to
        // launch.
        return createHandle("cmn", "com.embermitre.hanping.app.pro", packageManager);
    }
}
