/*
 * Converts an Int measured in dp to whole pixels using the context's display metrics, dropping any
 * fractional part.
 */
package app.richtext

import android.content.Context
import android.util.TypedValue

fun Int.dpToPx(context: Context): Int {
    val metrics = context.resources.displayMetrics
    return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this.toFloat(),
            metrics
    ).toInt()
}
