/*
 * Collects the shared notification events within a fragment's lifecycle scope and runs the
 * subclass's callback for each mapped notification until observation stops.
 */
package notifications

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.notifications.Notification2
import app.notifications.NotificationCenter
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class NotificationObserver(private val fragment: Fragment) {

    private var job: Job? = null

    abstract fun getCallbacks(): Map<Notification2, () -> Unit>

    fun startObserving() {
        // Cancelling any earlier job keeps only one collector active, so a repeated start does not
        // fire callbacks twice.
        job?.cancel()
        job = fragment.lifecycleScope.launch {
            NotificationCenter.events.collect(NotificationDispatcher(this@NotificationObserver))
        }
    }

    fun stopObserving() {
        job?.cancel()
        job = null
    }
}
