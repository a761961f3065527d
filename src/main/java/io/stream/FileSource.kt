/*
 * Gives FileHandle positional reads, size and close on top of a RandomAccessFile. Every override
 * is synchronized on the instance, because a read first moves the file pointer that the other
 * calls share.
 */
package io.stream

import java.io.IOException
import java.io.RandomAccessFile

class FileSource(readWrite: Boolean, private val randomAccessFile: RandomAccessFile) : FileHandle(readWrite = readWrite) {
  @Throws(IOException::class)
  @Synchronized
  override fun protectedClose() {
    randomAccessFile.close()
  }
  @Synchronized
  override fun protectedRead(fileOffset: Long, array: ByteArray, arrayOffset: Int, byteCount: Int): Int {
    // The pointer is moved on each call, so the offset alone decides where reading starts.
    randomAccessFile.seek(fileOffset)

    var totalBytesRead = 0
    // The loop keeps reading until byteCount is filled or the file ends. Asking for 100 bytes with
    // 60 left returns 60.
    while (totalBytesRead < byteCount) {
      val bytesRead = randomAccessFile.read(array, arrayOffset + totalBytesRead, byteCount - totalBytesRead)
      if (bytesRead == -1) {
        if (totalBytesRead == 0) return -1 // Reached EOF before any bytes were read.
        break // We've exhausted the source.
      }

      totalBytesRead += bytesRead
    }
    return totalBytesRead
  }
  @Throws(IOException::class)
  @Synchronized
  override fun protectedSize(): Long {
    return randomAccessFile.length()
  }
}
