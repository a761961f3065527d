package app.exceptions

import kotlin.internal.PlatformImplementations

/**
 * Suppressed exceptions go through Throwable only when the SDK check passes; otherwise every call
 * falls back to the base implementation.
 */
class SuppressingThrowableStrategy : PlatformImplementations() {

    // Suppressed exceptions are available from API 19 on, or whenever no Android SDK level is known
    private val hasAddSuppressed = (SdkVersionHolder.sdkInt?.let { it >= 19 } ?: true)

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (hasAddSuppressed) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    override fun getSuppressed(exception: Throwable): List<Throwable> = if (hasAddSuppressed) {
        exception.suppressed.toList()
    } else {
        super.getSuppressed(exception)
    }

    // Android SDK level read by reflection; null when not running on Android
    private object SdkVersionHolder {
        val sdkInt: Int? = runCatching {
            // Any reflection failure, a non-Int value or a level of 0 or below leaves sdkInt null.
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        }.getOrNull()?.takeIf { it > 0 }
    }
}
