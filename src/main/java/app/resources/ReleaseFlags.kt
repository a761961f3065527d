package app.resources

/**
 * Constant channel flags: only isStable returns true, so exactly one channel applies.
 */
object ReleaseFlags {
    @JvmStatic
    fun isBeta(): Boolean = false

    @JvmStatic
    fun isAlpha(): Boolean = false

    @JvmStatic
    fun isStable(): Boolean = true
}
