/*
 * Wraps a collector so each value is emitted in a fixed context, with that context's thread-local
 * state computed once and reused.
 */
package app.flow

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.withContextUndispatched
import kotlinx.coroutines.internal.threadContextElements
import kotlin.coroutines.CoroutineContext

/**
 * Forwards each value to [downstream] inside [emitContext] without dispatching.
 */
private class UndispatchedCollector<T>(
    downstream: FlowCollector<T>,
    private val emitContext: CoroutineContext
): FlowCollector<T> {
    private val emitState = threadContextElements(emitContext)
    /**
     * Built once so each emit reuses the same block rather than creating one.
     */
    private val emitRef: suspend (T) -> Unit = { value -> downstream.emit(value) }

    override suspend fun emit(value: T) {
        withContextUndispatched(emitContext, value, emitState, emitRef)
    }
}
