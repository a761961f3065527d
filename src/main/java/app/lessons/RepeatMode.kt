package app.lessons

/**
 * Playback repeat setting, stored as its ordinal; next() steps none -> all -> one -> none.
 */
enum class RepeatMode {
    REPEAT_MODE_NONE,
    REPEAT_MODE_ALL,
    REPEAT_MODE_ONE;

    fun next(): RepeatMode = entries[(ordinal + 1) % entries.size]

    companion object {
        /** An unknown ordinal gives NONE. */
        @JvmStatic
        fun fromOrdinal(ordinal: Int): RepeatMode = entries.getOrElse(ordinal) { REPEAT_MODE_NONE }
    }
}
