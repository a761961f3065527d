/*
 * Builds WeeklyGoalViewModel from the application and three stores for ViewModelProvider, and
 * throws IllegalArgumentException for any requested class it cannot satisfy.
 */
package app.goals

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.cache.ReadingSessionSync
import app.cache.UserPreferenceStore
import app.cache.WeeklyGoalSync

class WeeklyGoalViewModelFactory(
    private val application: Application,
    private val readingSessionStore: ReadingSessionSync,
    private val userPreferencesStore: UserPreferenceStore,
    private val weeklyReadingAchievementStore: WeeklyGoalSync
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The check passes for WeeklyGoalViewModel or any of its supertypes, so the cast to T
        // below cannot fail at runtime.
        if (modelClass.isAssignableFrom(WeeklyGoalViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return WeeklyGoalViewModel(
                application,
                readingSessionStore,
                userPreferencesStore,
                weeklyReadingAchievementStore
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
