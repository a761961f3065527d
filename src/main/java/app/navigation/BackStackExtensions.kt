package app.navigation

import androidx.navigation.NavController

/**
 * Attempts to pop the back stack, but only if there's something in it to pop.
 * 
 * @return true if the back stack was popped, false if it wasn't possible
 */
fun NavController.popBackStackIfPossible(): Boolean {
    // With a current entry, the result is what popBackStack itself reports.
    return if (currentBackStackEntry != null) {
        popBackStack()
    } else {
        false
    }
}

/**
 * Attempts to pop the back stack to a specific destination, with error handling.
 * 
 * This is like popBackStack(), but safer: it checks if there's a back stack entry
 * and catches the exceptions that popping may throw.
 * 
 * @param route The destination route to pop to
 * @param inclusive If true, also pops the destination itself; if false, keeps it
 * @return true if the back stack was popped, false if it wasn't possible
 */
fun NavController.popBackStackTo(route: Any, inclusive: Boolean): Boolean {
    // Both exception types popBackStack may throw become false, so callers need not catch them.
    return try {
        if (currentBackStackEntry != null) {
            popBackStack(route, inclusive)
        } else {
            false
        }
    } catch (_: IllegalArgumentException) {
        false
    } catch (_: IllegalStateException) {
        false
    }
}
