/*
 * Lists the five size options a button can be given.
 */
package app.compose

enum class ButtonSize {
    Small, Normal, Big, Fill, Card
}
