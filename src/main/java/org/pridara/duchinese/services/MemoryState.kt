/*
 * Recall ratings for a card; their names are written into parcels, so renaming one matters.
 */
package org.pridara.duchinese.services

enum class MemoryState {
    FORGOT,
    ALMOST,
    GOT_IT,
    NONE,
}
