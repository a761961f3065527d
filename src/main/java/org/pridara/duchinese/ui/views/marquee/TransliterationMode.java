package org.pridara.duchinese.ui.views.marquee;

/**
 * How the reading above the hanzi is written. The ordinal is what the preferences store and the
 * row index of the transliteration_modes list, so the order must not change.
 */
public enum TransliterationMode {
    TRANSLITERATION_MODE_PINYIN,
    TRANSLITERATION_MODE_TONE_MARKS,
    TRANSLITERATION_MODE_BOPOMOFO;

    /**
     * An ordinal outside the enum (an old or damaged preference) falls back to pinyin.
     */
    public static TransliterationMode fromOrdinal(int ordinal) {
        TransliterationMode[] modes = values();
        return ordinal >= 0 && ordinal < modes.length ? modes[ordinal] : TRANSLITERATION_MODE_PINYIN;
    }

    /**
     * The rows of the transliteration_modes list are in ordinal order.
     */
    public static TransliterationMode fromIndex(int index) {
        return fromOrdinal(index);
    }
}
