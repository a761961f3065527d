package app.reading

import com.github.mikephil.charting.data.LineDataSet

/**
 * True when the set has no entries or all of its entries have the same value.
 */
val LineDataSet.isUniform: Boolean
    get() {
        return allValuesEqual(this)
    }

private fun allValuesEqual(set: LineDataSet): Boolean {
    // An empty set counts as uniform, so callers cannot assume an entry exists.
    if (set.entryCount == 0) {
        return true
    }
    // Every entry's y is compared with the first one's, and the first mismatch ends the scan.
    val start = set.getEntryForIndex(0)
    val startValue = start.y
    for (i in 1..<set.entryCount) {
        val candidate = set.getEntryForIndex(i)

        if (candidate.y != startValue) {
            return false
        }
    }

    return true
}
