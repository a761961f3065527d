/*
 * Classifies today's progress toward a study goal into five states and maps each to a fixed
 * message and a drawable icon.
 */
package app.study

import org.pridara.duchinese.R

enum class DailyGoalStatus {
    ABOVE,
    ACHIEVED,
    ALMOST,
    IN_PROGRESS,
    NONE;

    fun hasProgress(): Boolean {
        return this != NONE
    }

    fun getMessage(): String {
        return when (this) {
            ABOVE -> "Wow! You’ve exceeded your goal today!"
            ACHIEVED -> "You finished your goal for today!"
            ALMOST -> "You’re almost there!"
            IN_PROGRESS -> "You can do it!"
            NONE -> "You’re all caught up."
        }
    }

    fun getIconRes(): Int {
        return when (this) {
            // NONE shares the check icon with the finished states, although hasProgress is false
            // for it.
            ABOVE, ACHIEVED, NONE -> R.drawable.ic_check
            ALMOST, IN_PROGRESS -> R.drawable.ic_ellipsis
        }
    }
}
