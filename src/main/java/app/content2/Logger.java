/*
 * Sends log lines and non-fatal errors to Firebase Crashlytics; logDebug also writes to the
 * Android debug log under the tag LogUtil.
 */
package app.content2;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Logger {
	public static void logDebug(String msg) {
		FirebaseCrashlytics.getInstance().log(msg);
		Log.d("LogUtil", msg);
	}
	
	public static void recordNonFatal(String src, String msg) {
	    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(msg);

	    /* drop this method's own frame from the stack trace */
		Throwable t = new Throwable(src);
		if (t.getStackTrace().length > 0) {
			// Copying from index 1 leaves out the first frame, so the report's top frame is the
			// caller of recordNonFatal.
			StackTraceElement[] trace = new StackTraceElement[t.getStackTrace().length - 1];
			System.arraycopy(t.getStackTrace(), 1, trace, 0, trace.length);
			t.setStackTrace(trace);
		}
		crashlytics.recordException(t);
	}

    public static void recordException(Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }
	
}
