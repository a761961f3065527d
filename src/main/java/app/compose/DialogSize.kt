/*
 * Declares two dialog size options, small and normal, as enum constants.
 */
package app.compose

enum class DialogSize {
    SMALL, NORMAL
}
