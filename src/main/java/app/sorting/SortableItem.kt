package app.sorting

abstract class SortableItem: Comparable<SortableItem> {
    abstract val isPinned: Boolean
    abstract val sortKey: SortKey

    // Compares by sort key; with equal keys an unpinned item sorts after a pinned one
    override operator fun compareTo(other: SortableItem): Int =
        when (val rv = this.sortKey.compareTo(other.sortKey)) {
            // With equal keys, an unpinned item against a pinned one returns 1 and the reverse
            // returns -1; every other pairing compares as equal.
            0 -> when {
                isPinned -> if (other.isPinned) 0 else -1 // base sort, items are equal when both pinned
                else -> if (other.isPinned) 1 else 0
            }
            else -> rv
        }
}
