/*
 * Downloads a font archive on a background thread, extracts its first entry into a temporary file,
 * then renames that file to the path ChineseFont.getFilePath reads. download builds the paths, and
 * downloadAndInstall runs downloadZip, unzipFile and renameFile in that order, stopping at the
 * first Result.Error and deleting leftover zip or temp files. The outcome is reported once through
 * the completion handler, on the worker thread rather than the caller's.
 */
package org.pridara.duchinese.util

import android.content.Context
import app.content2.DownloadError
import app.content2.MediaCache
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.Executors
import java.util.zip.ZipFile

object FontDownloader {
    /**
     * Streams the URL into fontDirectory + zipFileName in 4 KB chunks and returns that joined
     * path. An IOException is reported as out of space when MediaCache.isDiskFull says so,
     * otherwise as a generic error.
     */
    private fun downloadZip(
        url: URL,
        fontDirectory: String,
        zipFileName: String,
    ): Result<String, DownloadError> {
        val fontDirectoryFile = File(fontDirectory)
        if (!fontDirectoryFile.exists()) {
            // mkdir creates only the final directory level.
            fontDirectoryFile.mkdir()
        }

        try {
            url.openStream().use { input ->
                FileOutputStream(fontDirectory + zipFileName).use { output ->
                    val data = ByteArray(4096)
                    var count: Int = input.read(data)
                    // read returns -1 at end of stream; a count of zero is written as nothing and
                    // the loop continues.
                    while (count >= 0) {
                        output.write(data, 0, count)
                        count = input.read(data)
                    }
                }
            }
            return Result.Success(fontDirectory + zipFileName)
        } catch (e: IOException) {
            return if (MediaCache.isDiskFull(e)) {
                Result.Error(DownloadError.ZIP_DOWNLOAD_OUT_OF_SPACE_ERROR)
            } else {
                Result.Error(DownloadError.ZIP_DOWNLOAD_GENERIC_ERROR)
            }
        } catch (e: Exception) {
            return Result.Error(DownloadError.ZIP_DOWNLOAD_GENERIC_ERROR)
        }
    }

    private fun downloadAndInstall(
        url: URL,
        fontDirectory: String,
        zipFileName: String,
        tmpFilePath: String,
        fontFilePath: String,
        completionHandler: (result: Result<Unit, DownloadError>) -> Unit
    ) {
        // Each step runs only if the previous one succeeded.
        when (val zipResult = downloadZip(url, fontDirectory, zipFileName)) {
            is Result.Success -> {
                val zipFilePath = zipResult.l
                when (val unzipResult = unzipFile(zipFilePath, tmpFilePath)) {
                    is Result.Success -> {
                        // Once extracted, the archive is no longer needed.
                        deleteFile(zipFilePath)
                        // Extracting to a temp name first means a partly written file never sits
                        // under the name getAvailableFont checks for.
                        when (val renameResult = renameFile(tmpFilePath, fontFilePath)) {
                            is Result.Success -> {
                                completionHandler(Result.Success(Unit))
                            }
                            is Result.Error -> {
                                completionHandler(Result.Error(renameResult.r))
                            }
                        }
                    }
                    is Result.Error -> {
                        // Both the archive and any partial temp file are removed.
                        deleteFile(zipFilePath)
                        deleteFile(tmpFilePath)
                        completionHandler(Result.Error(unzipResult.r))
                    }
                }
            }
            is Result.Error -> {
                // A failed download can leave a partial zip, so it is removed.
                deleteFile(fontDirectory + zipFileName)
                completionHandler(Result.Error(zipResult.r))
            }
        }
    }

    /**
     * Files that do not exist are skipped; only throwables of type Error are caught here.
     */
    private fun deleteFile(filePath: String) {
        try {
            val file = File(filePath)
            if (file.exists()) {
                file.delete()
            }
        } catch (ignored: Error) {
        }
    }

    /**
     * File.renameTo reports most failures by returning false, so both that and a thrown exception
     * map to RENAME_TMP_ERROR.
     */
    private fun renameFile(from: String, to: String): Result<Unit, DownloadError> {
        try {
            val fromFile = File(from)
            val toFile = File(to)
            if (fromFile.renameTo(toFile)) {
                return Result.Success(Unit)
            } else {
                return Result.Error(DownloadError.RENAME_TMP_ERROR)
            }
        } catch (ex: Exception) {
            return Result.Error(DownloadError.RENAME_TMP_ERROR)
        }
    }

    /**
     * Writes the archive's first entry to the given path, which here is the temp file. An archive
     * with no entries makes first() throw NoSuchElementException, which becomes
     * UNZIP_GENERIC_ERROR.
     */
    private fun unzipFile(zipFilePath: String, fontFilePath: String): Result<Unit, DownloadError> {
        var output: BufferedOutputStream? = null

        try {
            ZipFile(zipFilePath).use { zipFile ->
                // Only the first entry of the archive is extracted.
                val entry = zipFile.entries().iterator().asSequence().first()
                zipFile.getInputStream(entry).use { input ->
                    val bufferedOutput = BufferedOutputStream(FileOutputStream(fontFilePath))
                    // Held outside the use blocks so the finally clause can close the stream,
                    // which neither use block owns.
                    output = bufferedOutput
                    val data = ByteArray(4096)
                    while (true) {
                        val count = input.read(data)
                        if (count == -1) {
                            break
                        }
                        bufferedOutput.write(data, 0, count)
                    }
                    bufferedOutput.flush()
                }
            }
            return Result.Success(Unit)
        } catch (e: IOException) {
            return if (MediaCache.isDiskFull(e)) {
                Result.Error(DownloadError.UNZIP_OUT_OF_SPACE_ERROR)
            } else {
                Result.Error(DownloadError.UNZIP_GENERIC_ERROR)
            }
        } catch (e: Exception) {
            return Result.Error(DownloadError.UNZIP_GENERIC_ERROR)
        } finally {
            // Flush and close failures are ignored so they cannot replace the result already
            // chosen.
            try {
                output?.flush()
            } catch (ignored: IOException) {
            }
            try {
                output?.close()
            } catch (ignored: IOException) {
            }
        }
    }

    /**
     * Returns at once; the caller learns the outcome later through completionHandler.
     */
    fun download(
        context: Context,
        font: ChineseFont,
        useComplexScript: Boolean,
        completionHandler: (result: Result<Unit, DownloadError>) -> Unit
    ) {
        val fontFilePath = font.getFilePath(context, useComplexScript)
        val url = font.getDownloadUrl(useComplexScript)
        val fontDirectory = ChineseFont.getFontsDirectory(context)
        // Starts with a separator because downloadZip joins it directly onto fontDirectory, e.g.
        // <filesDir>/fonts/heiti-sc.zip.
        val zipFileName = "${File.separator}${font.getFileName(useComplexScript)}.zip"

        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            // Same base name with .tmp, e.g. <filesDir>/fonts/kaiti-tc.tmp.
            val tmpFilePath = "${fontDirectory}${File.separator}${font.getFileName(useComplexScript)}.tmp"
            downloadAndInstall(
                url = url,
                fontDirectory = fontDirectory,
                zipFileName = zipFileName,
                tmpFilePath = tmpFilePath,
                fontFilePath = fontFilePath,
                completionHandler = completionHandler
            )
        }
        // shutdown lets the queued task finish and then ends the thread; each call gets its own
        // executor, so separate downloads can run at the same time.
        executor.shutdown()
    }
}
