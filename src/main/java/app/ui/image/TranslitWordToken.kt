/*
 * Holds one word's text with its transliteration and a mutable highlight flag.
 */
package app.ui.image

data class TranslitWordToken(val text: String, val transliteration: String, var isHighlighted: Boolean)
