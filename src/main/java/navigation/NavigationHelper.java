package navigation;

import android.app.Activity;

/**
 * Leaves a screen for the one that opened it.
 */
public class NavigationHelper {
    public static void navigateBack(Activity activity) {
        activity.finish();
    }
}
