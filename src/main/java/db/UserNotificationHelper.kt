/*
 * Lets Java code post fixed user-related notifications through plain static calls. Each method
 * launches its own coroutine on the main dispatcher to run the post, so it returns without waiting
 * for delivery.
 */
package db

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.notifications.Notification2
import app.notifications.NotificationCenter

object UserNotificationHelper {

    /**
     * With SupervisorJob, one failed post does not cancel the scope, so later posts still launch;
     * the scope lives as long as the object, and nothing in this object cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    @JvmStatic
    fun postEstimatedLevelChanged() { 
        scope.launch {
            NotificationCenter.post(Notification2.EstimatedLevelChanged)
        }
    }

    @JvmStatic
    fun postIntroductoryOfferSynced() { 
        scope.launch {
            NotificationCenter.post(Notification2.IntroductoryOfferSynced)
        }
    }

    @JvmStatic
    fun postSubscriptionChanged() { 
        scope.launch {
            NotificationCenter.post(Notification2.SubscriptionChanged)
        }
    }

    @JvmStatic
    fun postUserChanged() { 
        scope.launch {
            NotificationCenter.post(Notification2.UserChanged)
        }
    }

    @JvmStatic
    fun postUserDataSynced() {
        scope.launch {
            NotificationCenter.post(Notification2.UserDataSynced)
        }
    }

    @JvmStatic
    fun postUserRegistrationFinished() { 
        scope.launch {
            NotificationCenter.post(Notification2.UserRegistrationFinished)
        }
    }
}
