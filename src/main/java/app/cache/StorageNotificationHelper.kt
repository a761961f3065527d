/*
 * Lets callers, including Java callers through static methods, fire one fixed notification to
 * NotificationCenter without waiting. Each method launches a new coroutine on the default
 * dispatcher, so the post runs off the caller's thread and the call returns before it happens.
 * Posts launched one after another are not guaranteed to arrive in that order.
 */
package app.cache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.notifications.Notification2
import app.notifications.NotificationCenter

/**
 * Posts storage change notifications to [NotificationCenter] from a background scope.
 */
object StorageNotificationHelper {

    /**
     * The SupervisorJob keeps one failed post from cancelling the scope, so later posts still
     * launch.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    @JvmStatic
    fun postReadingSessionsChanged() {
        scope.launch {
            NotificationCenter.post(Notification2.ReadingSessionsChanged)
        }
    }

    @JvmStatic
    fun postServerDocumentsChanged() {
        scope.launch {
            NotificationCenter.post(Notification2.ServerDocumentsChanged)
        }
    }

    @JvmStatic
    fun postReadLessonChanged() {
        scope.launch {
            NotificationCenter.post(Notification2.ReadLessonChanged)
        }
    }

    @JvmStatic
    fun postWeeklyAchievementsChanged() {
        scope.launch {
            NotificationCenter.post(Notification2.WeeklyReadingAchievementsChanged)
        }
    }

    @JvmStatic
    fun postNeedSync() {
        scope.launch {
            NotificationCenter.post(Notification2.NeedSync)
        }
    }
}
