package app.sorting

abstract class SortableItem: Comparable<SortableItem> {
    abstract val isPinned: Boolean
    abstract val sortKey: SortKey

    // Compares by sort key; with equal keys an unpinned item sorts after a pinned one
    override operator fun compareTo(other: SortableItem): Int =
        when (val rv = this.sortKey.compareTo(other.sortKey)) {
            // With equal keys, only an unpinned item against a pinned one returns 1; every other
            // pairing compares as equal.
            0 -> when {
                isPinned -> 0 // base sort, items are equal
                else -> if (other.isPinned) 1 else 0
            }
            else -> rv
        }
}
