/*
 * Implements every TestListener callback as an empty body, for places that need a listener but
 * ignore test events.
 */
package app.reader.study

import app.content2.ReviewMode

class NoOpTestListener : TestListener {
    override fun onTestStarted(wordCount: Int, testType: ReviewMode) {}
    override fun onTestCompleted(testType: ReviewMode) {}
    override fun onTestRestarted(wordCount: Int, testType: ReviewMode) {}
    override fun onTestAborted(testType: ReviewMode) {}
}
