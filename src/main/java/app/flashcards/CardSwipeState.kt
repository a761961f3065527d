/*
 * Holds three float values for a card swipe, one per recall outcome.
 */
package app.flashcards

data class CardSwipeState(val forgot: Float, val almost: Float, val gotIt: Float)
