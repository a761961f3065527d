/*
 * Each post is launched on one shared Default-dispatcher scope and returns at once. The
 * SupervisorJob keeps a failing post from cancelling the others. Posts from separate calls may run
 * concurrently, so their order is not guaranteed.
 */
package app.purchase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.notifications.Notification2
import app.notifications.NotificationCenter

/**
 * Posts subscription and user change notifications to [NotificationCenter] from a background scope.
 */
internal object PromotionNotifier {
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    @JvmStatic
    fun postSubscriptionChanged() {
        scope.launch { NotificationCenter.post(Notification2.SubscriptionChanged) }
    }

    @JvmStatic
    fun postUserChanged() {
        scope.launch { NotificationCenter.post(Notification2.UserChanged) }
    }
}
