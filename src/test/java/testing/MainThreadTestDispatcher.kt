@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package testing

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher

/**
 * A dispatcher for a test's compositions (their effects and the Recomposer), handed to
 * createEmptyComposeRule. On the main thread it runs a coroutine at once, as the rule's own dispatcher
 * does; a coroutine resumed on another thread (a screen's collectAsState of a flow set on
 * Dispatchers.IO) runs on the main looper, as under the app's UI dispatcher. The rule's own dispatcher
 * ran it where it was resumed, and the Recomposer followed it there: it recomposed and measured off the
 * main thread beside the main thread's frames, and the screen missed a change or failed to lay out.
 */
class MainThreadTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val queue = StandardTestDispatcher(scheduler)

    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // Queued in the scheduler, which the main looper then runs; the rule's last wait for its
        // coroutines holds the main thread and runs the scheduler itself.
        queue.dispatch(context, block)
        Handler(Looper.getMainLooper()).post { scheduler.runCurrent() }
    }
}
