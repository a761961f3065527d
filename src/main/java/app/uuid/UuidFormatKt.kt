package app.uuid

import pa.g_2

internal fun expectHyphen(s: String, index: Int) {
    require(s[index] == '-') { "Expected '-' (hyphen) at index $index, but was ${s[index]}" }
}

// Writes the low `count` bytes of l as hex digit pairs, filling dst backwards from dstOffset + 2 * count.
private fun writeHexDigits(l: Long, dst: ByteArray, dstOffset: Int, count: Int) {
    var l = l
    val digits = g_2.d()
    var i = dstOffset + 2 * count
    for (j in 0..<count) {
        // Each entry yields two output bytes: the low byte lands at the later position, the high
        // byte just before it.
        val hexdigits = digits[(l and 0xFF).toInt()]
        dst[--i] = hexdigits.toByte()
        dst[--i] = (hexdigits shr 8).toByte()
        l = l shr 8
    }
}

internal fun appendHexGroup(
    l: Long,
    dst: ByteArray,
    dstOffset: Int,
    count: Int
) {
    writeHexDigits(l, dst, dstOffset, count)
}
