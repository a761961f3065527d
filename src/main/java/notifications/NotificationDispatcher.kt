/*
 * Acts as a flow collector that hands each received notification to its observer's callbacks.
 */
package notifications

import app.notifications.Notification2
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationDispatcher(private val observer: NotificationObserver) : FlowCollector<Notification2> {
    override suspend fun emit(value: Notification2) {
        dispatch(value)
    }

    suspend fun dispatch(notification: Notification2) {
        // Callbacks are looked up again for every notification, and unmapped ones do nothing.
        observer.getCallbacks()[notification]?.invoke()
    }
}
