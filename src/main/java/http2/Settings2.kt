/*
 * Holds up to ten HTTP/2 setting values indexed by id. A bitmask records which ids have been set,
 * and the getters return a fallback for ids never set.
 */
package http2

class Settings2 {
    private var present = 0
    private val values = IntArray(10)

    fun getValue(id: Int): Int = values[id]

    /**
     * Bit n of present marks id n, so 0x0002 is id 1, 0x0080 is id 7 and 0x0010 is id 4.
     */
    fun getHeaderTableSize(): Int =
        if (present and 0x0002 != 0) values[1] else -1

    fun getInitialWindowSize(): Int =
        if (present and 0x0080 != 0) values[7] else 65535

    fun getMaxConcurrentStreams(): Int =
        if (present and 0x0010 != 0) values[4] else Int.MAX_VALUE

    fun getMaxFrameSize(defaultValue: Int): Int =
        if ((present and 0x0020) != 0) values[5] else defaultValue

    fun isSet(id: Int): Boolean = present and (1 shl id) != 0

    /**
     * Copies only the ids set in other, overwriting ours and keeping the rest.
     */
    fun merge(other: Settings2) {
        repeat(10) { id ->
            if (other.isSet(id)) set(id, other.getValue(id))
        }
    }

    operator fun set(id: Int, value: Int): Settings2 {
        // Ids outside 0 to 9 are silently ignored.
        if (id !in values.indices) return this
        present = present or (1 shl id)
        values[id] = value
        return this
    }

    fun size(): Int = Integer.bitCount(present)

    companion object
}
