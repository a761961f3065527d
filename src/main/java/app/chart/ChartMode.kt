/*
 * Chart modes; BASIC carries no ExpandType, and each expand mode carries one.
 */
package app.chart

enum class ChartMode(val type: ExpandType?) {
    BASIC(null),
    EXPAND_WORDS(ExpandType.WORD),
    EXPAND_CHARACTERS(ExpandType.CHARACTER),
    EXPAND_LESSONS(ExpandType.LESSON)
}
