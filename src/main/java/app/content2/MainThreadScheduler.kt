package app.content2

import android.os.Handler
import android.os.Looper
import app.net.ApiClient

/**
 * Runs retries on the main looper after the app's usual backoff.
 */
object MainThreadScheduler {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * [retries] is the number of earlier retries: the first waits as attempt 1 of
     * ApiClient.retryTimeout. [action] gets the same count back.
     */
    @JvmStatic
    fun scheduleRetry(retries: Int, action: (Int) -> Unit) {
        handler.postDelayed({ action(retries) }, ApiClient.retryTimeout(retries + 1).toLong())
    }
}
