/*
 * Enumerates three hint levels, declared in the order None, Word, Full.
 */
package app.compose

enum class HintLevel {
    None,
    Word,
    Full
}
