/*
 * Coroutine dispatcher with delay support that also exposes an immediate variant.
 */
package app.dispatch

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay

sealed class MainDispatcher : CoroutineDispatcher(), Delay {
    abstract val immediate : MainDispatcher
}
