/*
 * Forwards SimpleLock's lock and unlock to a wrapped Lock, a new ReentrantLock by default, which
 * subclasses can reach.
 */
package app.lock

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

open class DelegatingLock(protected val lock: Lock = ReentrantLock()) : SimpleLock {

    override fun lock() {
        lock.lock()
    }

    override fun unlock() {
        lock.unlock()
    }
}
