package app.notifications

import ua.a_2
import va.D_2
import va.i_2

object NotificationCenter {

    /**
     * DROP_OLDEST: once 64 notifications are pending, the oldest is discarded.
     */
    private val eventFlow = D_2.a<Notification>(
        0,
        64,
        a_2.DROP_OLDEST
    )

    val events = i_2.a(eventFlow)

    suspend fun post(notification: Notification) {
        eventFlow.a(notification)
    }

    fun reset() {

    }
}
