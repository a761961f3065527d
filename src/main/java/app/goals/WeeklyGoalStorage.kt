/*
 * Parses a stored weekly goal string into its goal count and date text, returning null whenever
 * the split, the integer parse or the date check fails.
 */
package app.goals

import java.text.SimpleDateFormat
import java.util.Locale

object WeeklyGoalStorage {
    // The stored value has the form "<goal>|<date>".
    @JvmStatic
    fun parseStoredGoal(value: String, dateFormat: String): Pair<Int, String>? {
        val parts = value.split("|")
        if (parts.size != 2) return null

        val goal = parts[0].toIntOrNull() ?: return null
        val dateStr = parts[1]

        // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling them
        // into a later date.
        val format = SimpleDateFormat(dateFormat, Locale.US).apply {
            isLenient = false
        }

        return try {
            format.parse(dateStr) ?: return null
            Pair(goal, dateStr)
        } catch (e: Exception) {
            null
        }
    }
}
