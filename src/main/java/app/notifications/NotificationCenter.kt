/*
 * A process-wide event bus built on a shared flow.
 */
package app.notifications

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object NotificationCenter {

    /**
     * There is no replay, so a collector only sees events posted after it subscribes. A full
     * 64-slot buffer drops its oldest event, so emit never suspends.
     */
    private val eventFlow = MutableSharedFlow<Notification2>(
        0,
        64,
        BufferOverflow.DROP_OLDEST
    )

    val events = eventFlow.asSharedFlow()

    suspend fun post(notification: Notification2) {
        eventFlow.emit(notification)
    }

    fun reset() {

    }
}
