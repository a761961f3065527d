package app.chart

/**
 * What an expanded chart breaks down; BASIC mode has none.
 */
internal enum class ExpandType {
    WORD,
    CHARACTER,
    LESSON
}
