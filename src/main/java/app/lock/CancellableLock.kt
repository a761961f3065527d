/*
 * Wraps a Lock so that taking it polls in short timed attempts and runs a cancellation check
 * between them, rather than blocking until the lock frees; an interruption goes to the supplied
 * handler.
 */
package app.lock

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class CancellableLock(
        lock: Lock,
        private val checkCancelled: Runnable,
        private val interruptedExceptionHandler: (InterruptedException) -> Unit
) : DelegatingLock(lock) {

    constructor(checkCancelled: Runnable, interruptedExceptionHandler: (InterruptedException) -> Unit) :
            this(ReentrantLock(), checkCancelled, interruptedExceptionHandler)

    override fun lock() {
        try {
            // Each failed 50 ms tryLock runs checkCancelled before retrying; if interrupted, the
            // handler runs and lock() returns without the lock held, unless the handler throws.
            while (!lock.tryLock(50, TimeUnit.MILLISECONDS))
                checkCancelled.run()
        } catch (ex: InterruptedException) {
            interruptedExceptionHandler(ex)
        }
    }
}
