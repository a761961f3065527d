package furigana

/**
 * True when the text is non-empty and every char is hiragana or katakana (U+3040..U+30FF).
 */
fun String.isKana(): Boolean = isNotEmpty() && all { it in '\u3040'..'\u30FF' }
