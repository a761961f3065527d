/*
 * Enumerates three swipe directions: left, right and up.
 */
package app.flashcards

enum class SwipeDirection {
    LEFT, RIGHT, UP,
}
