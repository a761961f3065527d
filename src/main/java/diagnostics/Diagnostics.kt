package diagnostics

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.pridara.duchinese.models.UserManager

/**
 * Crash reports name the device's user and the app's version, so a report can be matched with the
 * server's records.
 */
object Diagnostics {
    fun setup(context: Context) {
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        FirebaseCrashlytics.getInstance().log("user ${UserManager.getInstance(context).uuid}, version $version")
    }
}
