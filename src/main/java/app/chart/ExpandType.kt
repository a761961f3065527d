/*
 * The kinds of content an expanded chart can show, referenced by ChartMode.
 */
package app.chart

enum class ExpandType {
    WORD,
    CHARACTER,
    LESSON
}
