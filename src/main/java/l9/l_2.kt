@file:JvmName("l_2")

package l9

import da.i0_2
import m9.e_2

fun a(from: e_2, to: e_2): i0_2 {
    // Sizes must match, because zip silently drops any unpaired trailing elements.
    assert(from.r().size == to.r().size)
    // element-wise map from typeparams of from to filled types of to
    return i0_2.e(from.r().map { it.k() }
            .zip(to.r().map { ia.a_2.a(it.p()) }).toMap())
}
