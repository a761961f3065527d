package app.reading

import t5.q_2

/**
 * True when the set has no entries or all of its entries have the same value.
 */
val q_2.isUniform: Boolean
    get() {
        return allValuesEqual(this)
    }

private fun allValuesEqual(set: q_2): Boolean {
    // An empty set counts as uniform, so callers cannot assume an entry exists.
    if (set.M0() == 0) {
        return true
    }
    // Every entry's c() is compared with the first one's, and the first mismatch ends the scan.
    val start = set.r(0)
    val startValue = start.c()
    for (i in 1..<set.M0()) {
        val candidate = set.r(i)

        if (candidate.c() != startValue) {
            return false
        }
    }

    return true
}
