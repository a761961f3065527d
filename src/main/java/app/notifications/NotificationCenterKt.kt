/*
 * Posts without waiting, by launching the emit in the caller's scope.
 */
package app.notifications

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun postNotification(scope: CoroutineScope, notification: Notification2) {
    scope.launch {
        NotificationCenter.post(notification)
    }
}
