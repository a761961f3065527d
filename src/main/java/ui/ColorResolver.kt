package ui

import android.content.Context
import androidx.core.content.ContextCompat

/**
 * Resolves a colour resource against the context's theme.
 */
object ColorResolver {
    fun getColor(context: Context, colorResId: Int): Int = ContextCompat.getColor(context, colorResId)
}
