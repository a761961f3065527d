/*
 * Counts of words by state: new, got it, almost and forgot.
 */
package app.flashcards

data class WordCounts(val new: Int, val gotIt: Int, val almost: Int, val forgot: Int)
