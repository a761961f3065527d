package app.text

/**
 * True when the word holds no letter at all: a punctuation token's transliteration (the mark
 * itself, or empty).
 */
fun isWordNoPunctuation(word: String): Boolean = word.none { it.isLetter() }
