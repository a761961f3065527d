package app.text

import org.pridara.duchinese.models.CoreWord

fun CoreWord.WordColumns.searchSelection() =
    "(transliteration LIKE ? OR translit_romanized LIKE ? OR simplified_hanzi LIKE ? OR text LIKE ? OR meaning LIKE ?)"

/**
 * Must match the number of ? placeholders in searchSelection, which is five.
 */
fun CoreWord.WordColumns.searchSelectionArgsCount() = 5
