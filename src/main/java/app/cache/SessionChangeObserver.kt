/*
 * Forwards every content change callback into a coroutine producer as Unit, using a non-suspending
 * send that may drop it.
 */
package app.cache

import android.database.ContentObserver
import android.os.Handler
import kotlinx.coroutines.channels.ProducerScope

class SessionChangeObserver(
    private val producer: ProducerScope<Unit>,
    handler: Handler
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        producer.trySend(Unit)
    }
}
