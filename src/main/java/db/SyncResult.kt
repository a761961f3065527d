package db

import com.fasterxml.jackson.databind.JsonNode

/**
 * What one sync request gave: the server's sync time (-1 when nothing was applied) and the
 * confirm node to send back.
 */
class SyncResult(val time: Long, val confirm: JsonNode?) {
    /** A time of -1 means the reply failed, was empty, belonged to another user or could not be applied. */
    val isRetryNeeded: Boolean
        get() = time == -1L
}
