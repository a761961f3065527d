/*
 * Context and Int extensions that look up colors, dimensions and drawables through the compat
 * helpers, using the context's resources and theme.
 */
package app.content2

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

fun Context.getColor2(@ColorRes colorRes: Int) = ContextCompat.getColor(this, colorRes)

fun Context.getDimension2(dimenId: Int) = this.resources.getDimension(dimenId)

fun Context.getDrawable2(@DrawableRes drawableRes: Int) =
    ResourcesCompat.getDrawable(this.resources, drawableRes, this.theme)

/**
 * The receiver is a color resource id; the result is the resolved ARGB int.
 */
@ColorInt
fun @receiver:ColorRes Int.resolveColorInt(context: Context) =
    ContextCompat.getColor(context, this)
