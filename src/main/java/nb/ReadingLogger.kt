package nb

import android.util.Log

/**
 * Logs the faults met while matching a finished lesson's read words to its document.
 */
object ReadingLogger {
    private const val TAG = "ReadingLogger"

    @JvmStatic
    fun logError() {
        Log.w(TAG, "A read word has no match in the document")
    }
}
