/*
 * IOException carrying the HTTP/2 error code a stream was reset with.
 */
package http2

import java.io.IOException

class StreamResetException(@JvmField val errorCode: ErrorCode) : IOException("stream was reset: $errorCode")
