package app.notifications

import sa.J_2
import sa.g_2

fun postNotification(scope: J_2, notification: Notification) {
    // Lets callers outside a coroutine post; the suspending post runs within scope.
    g_2.d(scope) {
        NotificationCenter.post(notification)
    }
}
