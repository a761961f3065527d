package ui

import android.content.Context
import android.util.TypedValue
import androidx.core.content.ContextCompat

/**
 * Resolves a colour resource against the context's theme.
 */
object ColorResolver {
    fun getColor(context: Context, colorResId: Int): Int = ContextCompat.getColor(context, colorResId)

    /** The colour that the context's theme gives the attribute [attrId]. */
    @JvmStatic
    fun resolveColor(context: Context, attrId: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attrId, value, true)
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }
}
