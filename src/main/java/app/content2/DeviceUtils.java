/*
 * Groups device checks with the support-email flow. isNetworkAvailable and isDarkMode read the
 * connectivity service and configuration, with different rules per API level. sendSupportEmail
 * builds a body of diagnostics, opens an email app or falls back to a chooser, then reports
 * ContactUsTapped to Analytics. showSupportDialog offers that email, in its subscription form,
 * from an alert's Help button.
 */
package app.content2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.UserManager;

public class DeviceUtils {
    /**
     * Chooses the subject and any body prefix in sendSupportEmail.
     */
    public enum SupportEmailType {
        feedback,
        subscription;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service the device is treated as offline.
        if (connectivityManager == null) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the active network must offer internet and also be validated, so a
            // network the system has not confirmed can reach the internet counts as unavailable.
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) return false;
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            boolean connected = networkCapabilities != null
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 a suspended network also counts as down. If networkCapabilities were
                // null, connected is already false and the && stops before it is used.
                connected = connected && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
            }
            return connected;
        } else {
            // Below API 23 the older NetworkInfo check only asks whether the active network is
            // connected.
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
        }
    }

    public static boolean isDarkMode(Context context) {
        // Before API 29 this always reports light mode, whatever the configuration says.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        // Masks uiMode down to its night bits; NIGHT_NO and NIGHT_UNDEFINED both give false.
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    private static void startChooser(Intent emailIntent, Context context) {
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_via_email)));
    }

    private static void startIntent(Intent emailIntent, Context context) {
        context.startActivity(emailIntent);
    }

    public static void sendSupportEmail(Context context, SupportEmailType type) {
        String subject = "";
        // The body is built in order: the feedback text, an Id line when a UserManager exists, a
        // Version line unless the package lookup fails, then the Model line. The subscription case
        // later puts its own text in front of all of it.
        String body = context.getString(R.string.support_feedback_body);

        UserManager userManager = UserManager.getInstance(context);
        if (userManager != null) {
            String uuid = userManager.getUuid();
            body += "Id: " + uuid + "\n";
        }

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            body += "Version: " + packageInfo.versionName + " (" + packageInfo.versionCode + ")\n";
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String model = android.os.Build.MODEL;
        String manufacturer = android.os.Build.MANUFACTURER;
        body += "Model: " + manufacturer + " " + model + "\n";

        // SENDTO with a bare mailto: URI targets email apps only; the recipient comes from
        // EXTRA_EMAIL below.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        switch (type) {
            case feedback:
                subject = context.getString(R.string.support_feedback_subject);
                break;
            case subscription:
                subject = context.getString(R.string.help_complete_subscription_email_subject);
                body = context.getString(R.string.subscription_problems_body) + body;
                break;
        }
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        // If no email app resolves, the same extras are reused as ACTION_SEND through a chooser,
        // so some other app can still take the message.
        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
            startIntent(emailIntent, context);
        } else {
            emailIntent.setAction(Intent.ACTION_SEND);
            emailIntent.setType("text/email");
            startChooser(emailIntent, context);
        }
        // Logged whether the email app or the chooser was launched.
        Analytics.logContactUsTapped();
    }

    public static void showSupportDialog(Activity activity) {
        // A finishing or destroyed activity gets no dialog, because its window is going away.
        if (activity.isFinishing()) return;
        if (!activity.isDestroyed()) {
            new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.TextDialog)
                    .setTitle(R.string.subscription_problems_title)
                    .setMessage(R.string.subscription_problems_message)
                    .setPositiveButton("OK", null)
                    .setNegativeButton(R.string.help, (dialog, which) -> DeviceUtils.sendSupportEmail(activity, DeviceUtils.SupportEmailType.subscription))
                    .show();
        }
    }
}
