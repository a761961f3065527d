package app.uuid

import J8.H_2
import pa.g_2
import pa.r_2
import java.io.Serializable
import java.util.Comparator

/**
 * A universally unique identifier (UUID).
 *
 * A UUID is 128 bits long.
 */
class Uuid(
    private val x: Long,
    private val y: Long
) : Serializable {

    /**
     * Returns a string representation of this UUID in the default format.
     *
     * The format is five hexadecimal numbers separated by dashes in an 8-4-4-4-12 pattern.
     */
    override fun toString(): String {
        // Fills the 36 chars right to left: low 48 bits of y, y's top 16, x's 16-bit groups at
        // bits 0 and 16, then x's top 32, with hyphens at 8, 13, 18 and 23.
        val byteArray = ByteArray(36)
        appendHexGroup(this.y, byteArray, dstOffset = 24, count = 6)
        byteArray[23] = '-'.code.toByte()
        appendHexGroup(this.y ushr 48, byteArray, dstOffset = 19, count = 2)
        byteArray[18] = '-'.code.toByte()
        appendHexGroup(this.x, byteArray, dstOffset = 14, count = 2)
        byteArray[13] = '-'.code.toByte()
        appendHexGroup(this.x ushr 16, byteArray, dstOffset = 9, count = 2)
        byteArray[8] = '-'.code.toByte()
        appendHexGroup(this.x ushr 32, byteArray, dstOffset = 0, count = 4)
        return r_2.s(byteArray)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Uuid) {
            return false
        }
        return this.x == other.x && this.y == other.y
    }

    override fun hashCode(): Int {
        // Folds x xor y to 32 bits by xoring its halves, so UUIDs equal under equals always hash
        // equally.
        val l = this.x xor this.y
        return (l shr 32).toInt() xor l.toInt()
    }

    companion object {

        /**
         * Creates a UUID from two Long values, the [mostSignificantBits]
         * and [leastSignificantBits] of a 128-bit UUID.
         */
        fun fromLongs(mostSignificantBits: Long, leastSignificantBits: Long): Uuid {
            // All-zero input returns the shared NIL instance rather than a new one.
            if (mostSignificantBits == 0L && leastSignificantBits == 0L) {
                return Uuid.nil
            } else {
                return Uuid(mostSignificantBits, leastSignificantBits)
            }
        }

        /**
         * The nil (or empty) UUID.
         *
         * The nil UUID is special UUID that has all 128 bits set to zero.
         */
        val nil: Uuid
            get() = NIL

        /**
         * Converts a standard UUID string to a [Uuid] instance.
         *
         * The specified [uuidString] must be a 36-char string in the
         * standard UUID format.
         */
        fun parse(uuidString: String): Uuid {
            // The length check runs first so the fixed indexes below stay in range.
            require(uuidString.length == 36) { "Expected a 36-char string in the standard uuid format." }
            val x: Long = g_2.f(uuidString, 0, 8)
            expectHyphen(uuidString, 8)
            val x2: Long = g_2.f(uuidString, 9, 13)
            expectHyphen(uuidString, 13)
            val x3: Long = g_2.f(uuidString, 14, 18)
            expectHyphen(uuidString, 18)
            val x4: Long = g_2.f(uuidString, 19, 23)
            expectHyphen(uuidString, 23)
            val x5: Long = g_2.f(uuidString, 24, 36)
            // Groups pack as 32+16+16 bits into the high Long and 16+48 into the low, the same
            // layout toString reads back.
            return fromLongs((x shl 32) or (x2 shl 16) or x3, x5 or (x4 shl 48))
        }

        /**
         * The default UUID comparator.
         */
        private val COMPARATOR: Comparator<Uuid> = Comparator { a, b -> compareUuids(a, b) }

        private val NIL: Uuid = Uuid(0, 0)

        /**
         * Orders by x, and by y only when x ties; both go through H_2.h and are compared unsigned.
         */
        private inline fun compareUuids(a: Uuid, b: Uuid): Int {
            return if (a.x != b.x) {
                java.lang.Long.compareUnsigned(H_2.h(a.x), H_2.h(b.x))
            } else {
                java.lang.Long.compareUnsigned(H_2.h(a.y), H_2.h(b.y))
            }
        }
    }
}
