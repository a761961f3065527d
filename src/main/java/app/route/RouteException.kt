/*
 * Collects connect failures: the first is the cause, each later one is attached to it as
 * suppressed, and the most recent is also kept for direct access.
 */
package app.route

import java.io.IOException

class RouteException(private val firstConnectException: IOException) :
    RuntimeException(firstConnectException) {
    private var lastConnectException = firstConnectException

    fun addConnectException(e: IOException) {
        firstConnectException.addSuppressed(e)
        lastConnectException = e
    }

    fun getFirstConnectException(): IOException {
        return firstConnectException
    }

    fun getLastConnectException(): IOException {
        return lastConnectException
    }
}
