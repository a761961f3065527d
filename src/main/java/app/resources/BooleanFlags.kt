/*
 * Constant flags, made static through JvmStatic for Java callers.
 */
package app.resources

object BooleanFlags {
    @JvmStatic
    fun isDebugOff(): Boolean = false

    @JvmStatic
    fun isReleaseOn(): Boolean = true
}
