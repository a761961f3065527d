/*
 * Chart time ranges; the ordinals are persisted by saveTimeSegment, so the declaration order
 * matters.
 */
package app.chart

enum class TimeSegment {
    ALL, MONTH, WEEK
}
