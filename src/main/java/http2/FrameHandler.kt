/*
 * Callback interface for incoming HTTP/2 frames on a stream: data, resets, request headers and
 * response headers. NONE is a handler that accepts every frame and discards data payloads.
 */
package http2

import okio.BufferedSource

interface FrameHandler {
    fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean

    fun onRstStream(streamId: Int, errorCode: ErrorCode)

    fun onRequestHeaders(streamId: Int, requestHeaders: List<Header>): Boolean

    fun onResponseHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean

    companion object {
        @JvmField
        val NONE: FrameHandler = NoOpFrameHandler()

        private class NoOpFrameHandler : FrameHandler {
            override fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean {
                // Consuming exactly byteCount bytes leaves the shared source at the start of the
                // next frame.
                source.skip(byteCount.toLong())
                return true
            }

            override fun onRstStream(streamId: Int, errorCode: ErrorCode) = Unit

            override fun onRequestHeaders(streamId: Int, requestHeaders: List<Header>): Boolean = true

            override fun onResponseHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean = true
        }
    }
}
