/*
 * Adapts an InputStream to Source. Each call checks the timeout, then reads at most one chunk
 * straight into the free space of the sink's tail segment.
 */
package io.stream

import java.io.IOException
import java.io.InputStream

internal class InputStreamSource(
  private val input: InputStream,
  private val timeout: Timeout
) : Source {
  override fun read(sink: Buffer, byteCount: Long): Long {
    if (byteCount == 0L) return 0L
    require(byteCount >= 0L) { "byteCount < 0: $byteCount" }

    try {
      timeout.throwIfReached()
      val tail = sink.writableSegment(1)
      // The chunk is limited by the room left below 8192 in the tail's array. For example, with a
      // limit of 8000 and a request of 500, at most 192 bytes are copied.
      val maxToCopy = minOf(byteCount, (8192 - tail.limit).toLong()).toInt()
      val bytesRead = input.read(tail.data, tail.limit, maxToCopy)
      if (bytesRead == -1) {
        // If the tail holds no bytes, it is unlinked and returned to the pool so the sink keeps no
        // empty segment.
        if (tail.pos == tail.limit) {
          sink.head = tail.pop()
          SegmentPool.recycle(tail)
        }
        return -1
      }
      // Limit and size move together so the buffer's size matches the bytes in its segments.
      tail.limit += bytesRead
      sink.size += bytesRead
      return bytesRead.toLong()
    } catch (e: AssertionError) {
      // Only AssertionErrors matching isAndroidGetsocknameError are rethrown as IOException; any
      // other is rethrown unchanged.
      if (e.isAndroidGetsocknameError) throw IOException(e)
      throw e
    }
  }

  override fun close() = input.close()

  override fun timeout() = timeout

  override fun toString() = "source($input)"
}
