package org.pridara.duchinese.ui.views.marquee

/**
 * How the reading above the hanzi is written. Stored as its ordinal, and the settings dialog lists
 * the modes in this order, so the order must not change.
 */
enum class TransliterationMode {
    TRANSLITERATION_MODE_PINYIN,
    TRANSLITERATION_MODE_TONE_MARKS,
    TRANSLITERATION_MODE_BOPOMOFO;

    companion object {
        /** An unknown ordinal gives PINYIN. */
        @JvmStatic
        fun fromOrdinal(ordinal: Int): TransliterationMode = entries.getOrElse(ordinal) { TRANSLITERATION_MODE_PINYIN }

        /** The settings dialog's row index, which is the ordinal. */
        @JvmStatic
        fun fromIndex(index: Int): TransliterationMode = fromOrdinal(index)
    }
}
