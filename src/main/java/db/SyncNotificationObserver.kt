/*
 * Collects the shared notification stream and turns three kinds of event into sync work: a sync
 * when due, a full reset and sync, or deleting a favorite's download when storage runs out.
 * Collection runs on the main dispatcher from startObserving until stopObserving cancels it.
 */
package db

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import org.pridara.duchinese.models.SyncManager
import app.notifications.Notification2
import app.notifications.NotificationCenter

class SyncNotificationObserver(private val sync: SyncManager) {

    private var observeJob: Job? = null
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    fun startObserving() {
        // Cancelling any earlier collector first means a second call restarts collection instead
        // of handling each event twice.
        observeJob?.cancel()
        observeJob = scope.launch {
            NotificationCenter.events.collect(FlowCollector { notification ->
                when (notification) {
                    is Notification2.NeedSync -> {
                        sync.scheduleSyncIfDue(false)
                    }

                    is Notification2.SubscriptionChanged -> {
                        sync.resetAndSync()
                    }

                    is Notification2.NoSpaceLeft -> {
                        sync.deleteFavoriteDownload(
                            notification.documentId,
                            notification.documentType,
                        )
                    }

                    else -> {}
                }
            })
        }
    }

    fun stopObserving() {
        observeJob?.cancel()
        observeJob = null
    }
}
