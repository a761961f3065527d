/*
 * Holds three counts: forgot, almost and got it.
 */
package app.flashcards

data class TripleProgress(val forgot: Int, val almost: Int, val gotIt: Int)
