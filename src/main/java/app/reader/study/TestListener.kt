/*
 * Receives start, completion, restart and abort events for a review test, each tagged with its
 * ReviewMode.
 */
package app.reader.study

import app.content2.ReviewMode

interface TestListener {
    fun onTestStarted(wordCount: Int, testType: ReviewMode)
    fun onTestCompleted(testType: ReviewMode)
    fun onTestRestarted(wordCount: Int, testType: ReviewMode)
    fun onTestAborted(testType: ReviewMode)
}
