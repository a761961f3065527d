package belnodex

/**
 * Open-addressing hash set of primitive longs. Each slot has one metadata byte in [metadata]
 * (a byte below 0x80 marks a full slot) and its element at the same index in [elements].
 *
 * @see MutableLongSet
 */
public sealed class ScatterLongSet {
    /**
     * The number of elements stored in the set.
     */
    @JvmField
    internal var size: Int = 0

    /**
     * Returns true if the element specified in parameter exists in the set.
     *
     * @param element The element to search for.
     *
     * @return True if the element exists in the set, false otherwise.
     */
    public operator fun contains(element: Long): Boolean {
        // Smear the hash; its low 7 bits are what the metadata bytes store
        val h = element.hashCode() * -862048943
        val hash = h xor (h shl 16)
        // The low 7 bits go in the metadata byte; the remaining bits pick the starting slot.
        val hash2 = hash and 0x7F
        val probeMask = mask
        var probeOffset = (hash ushr 7) and probeMask
        var probeIndex = 0
        while (true) {
            val _metadata = metadata
            val groupIndex = probeOffset shr 3
            // Bit offset of probeOffset within its long, for example probeOffset 11 gives
            // groupIndex 1 and shift 24. When shift is 0, the second long is masked out, because a
            // Long shifted left by 64 shifts by 0.
            val shift = (probeOffset and 7) shl 3
            // The eight metadata bytes starting at probeOffset, possibly spanning two longs
            val g = (_metadata[groupIndex] ushr shift) or
                ((_metadata[groupIndex + 1] shl (64 - shift)) and ((-shift.toLong()) shr 63))
            // A byte of x is zero wherever the metadata byte equals hash2.
            val x = (hash2.toLong() * 0x0101010101010101L) xor g
            // Sets the high bit of each zero byte in x. A false match is possible, but comparing
            // the element below rejects it.
            var m = x.inv() and (x - 0x0101010101010101L) and -0x7f7f7f7f7f7f7f80L
            while (m != 0L) {
                // Trailing zeros divided by 8 gives the byte within the group, and the sum wraps
                // through the mask.
                val slot = ((m.countTrailingZeroBits() shr 3) + probeOffset) and probeMask
                if (elements[slot] == element) {
                    return true
                }
                // Clears the lowest candidate bit.
                m = m and (m - 1L)
            }
            // An empty slot in the group ends the probe sequence
            if ((g and (g.inv() shl 6) and -0x7f7f7f7f7f7f7f80L) != 0L) {
                return false
            }

            // Group steps grow by 8 each round: 8, 16, 24 and so on.
            probeIndex += 8
            probeOffset = (probeOffset + probeIndex) and probeMask
        }
    }

    public val capacity: Int
        get() = mask

    override fun toString(): String {
        return joinToString(prefix = "[", postfix = "]")
    }

    /**
     * Creates a string from all elements separated by [separator] using [prefix] at the
     * beginning and [postfix] after.
     *
     * @param separator the text to separate each element
     * @param prefix the property to prepend at the beginning
     * @param postfix the property to append at the end
     * @param limit If positive, only the first [limit] items are appended to the output
     * @param truncated append this character sequence after [limit] items are returned
     */
    public fun joinToString(
        separator: CharSequence = ", ",
        prefix: CharSequence = "",
        postfix: CharSequence = "",
        limit: Int = -1,
        truncated: CharSequence = "..."
    ): String {
        val sb = StringBuilder().append(prefix)
        var i = 0

        var index = 0

        val keys = elements
        val _metadata = metadata
        // Slots are read from longs 0 through metadata.size - 2. An array shorter than two longs
        // has nothing to visit.
        val _capacity = _metadata.size - 2

        if (_capacity >= 0) {
            while (true) {
                var slot = _metadata[index]
                // Skip groups in which every slot is empty or deleted
                if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                    val realIndex = index shl 3
                    // The value is 8 for every long before the last and 7 for the last one. For
                    // example, index 3 with _capacity 3 gives 8 - 1.
                    val m = 8 - ((index - _capacity).inv() ushr 31)
                    for (j in 0 until m) {
                        if ((slot and 0xFFL) < 128L) {
                            // With limit 2, a third element produces "[1, 2..." and the postfix is
                            // left off. The default -1 never matches.
                            if (i++ == limit) {
                                sb.append(truncated)
                                return sb.toString()
                            }

                            // The separator goes before every element except the first.
                            if (i > 1) sb.append(separator)

                            val k = keys[realIndex + j]
                            sb.append(k)
                        }
                        // Only the low byte is tested, so the arithmetic shift's sign bits never
                        // matter.
                        slot = slot shr 8
                    }
                    if (m != 8) return sb.append(postfix).toString()
                }
                if (index == _capacity) break
                index++
            }
        }

        return sb.append(postfix).toString()
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ScatterLongSet) return false

        // With equal sizes, it is enough that each element here is found in other.
        if (other.size != size) return false

        val keys = elements
        val _metadata = metadata
        val _capacity = _metadata.size - 2

        if (_capacity >= 0) {
            var index = 0
            while (true) {
                var slot = _metadata[index]
                if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                    val realIndex = index shl 3
                    val m = 8 - ((index - _capacity).inv() ushr 31)
                    for (j in 0 until m) {
                        if ((slot and 0xFFL) < 128L) {
                            val k = keys[realIndex + j]
                            if (!other.contains(k)) return false
                        }
                        slot = slot shr 8
                    }
                    if (m != 8) break
                }
                if (index == _capacity) break
                index++
            }
        }

        return true
    }

    override fun hashCode(): Int {
        // Summing element hashes gives a result that does not depend on slot order, so equal sets
        // hash alike.
        var result = 0

        val keys = elements
        val _metadata = metadata
        val _capacity = _metadata.size - 2

        if (_capacity >= 0) {
            var index = 0
            while (true) {
                var slot = _metadata[index]
                if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                    val realIndex = index shl 3
                    val m = 8 - ((index - _capacity).inv() ushr 31)
                    for (j in 0 until m) {
                        if ((slot and 0xFFL) < 128L) {
                            val k = keys[realIndex + j]
                            result += k.hashCode()
                        }
                        slot = slot shr 8
                    }
                    if (m != 8) break
                }
                if (index == _capacity) break
                index++
            }
        }

        return result
    }

    // Mask applied to probe offsets
    @JvmField
    internal var mask: Int = 0

    /**
     * Default shared empty group, so a new set needs no metadata allocation.
     */
    @JvmField
    internal var metadata: LongArray = EmptyGroupMetadata.emptyGroup

    @JvmField
    internal var elements: LongArray = emptyArray
}
