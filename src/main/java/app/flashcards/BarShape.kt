/*
 * Enumerates two shape options: circle and rounded rectangle.
 */
package app.flashcards

enum class BarShape {
    CIRCLE, ROUNDED_RECTANGLE,
}
