package app.resources

/**
 * Constant channel flags: only isStable returns true, so exactly one channel applies.
 * Kotlin callers read isStable/isBeta both as properties and as calls; Java calls isStable()/isBeta().
 */
object ReleaseFlags {
    val isBeta: Boolean
        @JvmName("beta") get() = false

    val isStable: Boolean
        @JvmName("stable") get() = true

    @JvmStatic
    fun isBeta(): Boolean = isBeta

    @JvmStatic
    fun isAlpha(): Boolean = false

    @JvmStatic
    fun isStable(): Boolean = isStable
}
