package notifications

import app.notifications.Notification
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationDispatcher(private val observer: NotificationObserver) : FlowCollector<Notification> {
    override suspend fun emit(value: Notification) {
        dispatch(value)
    }

    suspend fun dispatch(notification: Notification) {
        // Callbacks are re-read per notification; unmapped notifications are ignored.
        observer.getCallbacks()[notification]?.invoke()
    }
}
