package features

import app.resources.ReleaseFlags

/**
 * The flashcard shows the word as tappable tokens with pinyin (the layout the word list also uses
 * outside stable builds) instead of one line of plain text.
 */
fun isNewWordLayoutEnabled(): Boolean = !ReleaseFlags.isStable()
