/*
 * Turns stored nullable numbers back into a Boolean or a PlaybackSpeed, giving null for null or
 * unknown values.
 */
package db

import org.pridara.duchinese.services.media.PlaybackSpeed

fun byteToBoolean(b: Byte?): Boolean? {
    return b.toBoolean()
}

private fun Byte?.toBoolean(): Boolean? {
    // Only 0 and 1 are mapped, and any other byte gives null.
    return when (this) {
        0.toByte() -> false
        1.toByte() -> true
        else -> null
    }
}

private fun Int?.toPlaybackSpeed(): PlaybackSpeed? {
    if (this == null) {
        return null
    }
    // An index at or past the number of speeds gives null.
    return if (this < PlaybackSpeed.values().size) {
        PlaybackSpeed.fromOrdinal(this)
    } else {
        null
    }
}

fun intToPlaybackSpeed(integer: Int?): PlaybackSpeed? {
    return integer.toPlaybackSpeed()
}
