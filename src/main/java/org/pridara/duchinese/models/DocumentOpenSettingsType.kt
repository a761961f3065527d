/*
 * Lists the open modes; fromOrdinal maps parcelled ordinals back and sends unknown values to
 * START_TIME.
 */
package org.pridara.duchinese.models

enum class DocumentOpenSettingsType {
    START_TIME,
    SEARCH_TERMS,
    EMPHASIS_RANGE;

    companion object {
        fun fromOrdinal(x: Int) = when (x) {
            0 -> START_TIME
            1 -> SEARCH_TERMS
            2 -> EMPHASIS_RANGE
            else -> START_TIME
        }
    }
}
