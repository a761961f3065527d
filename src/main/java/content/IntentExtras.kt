package content

import android.content.Intent

/**
 * Typed reads of intent extras.
 */
object IntentExtras {
    /**
     * The extra stored under name when it is a clazz (Serializable or Parcelable), else null.
     */
    @Suppress("DEPRECATION")
    fun <T> getSerializable(intent: Intent, name: String, clazz: Class<T>): T? =
        intent.extras?.get(name)?.takeIf { clazz.isInstance(it) }?.let { clazz.cast(it) }
}
