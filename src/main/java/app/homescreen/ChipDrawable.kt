/*
 * Draws a rounded chip for a tab: a shadowed background, a state selector drawable tinted with a
 * blended background color, an outline in some modes, an icon and a text label, all colored by the
 * ToolTab style. The drawable does not invalidate itself. Callers change selection and focus
 * through setters that report whether anything changed, set a focus fraction, and must trigger a
 * redraw. Every draw call rereads the dark-mode flag, the dimensions and the style colors, so a
 * theme change shows on the next draw.
 */
package app.homescreen

import org.pridara.duchinese.R
import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import app.content2.DeviceUtils

class ChipDrawable(private val context: Context, private val style: ToolTab) : Drawable() {
    companion object

    /**
     * Recolored on every draw with SRC_ATOP, so only its non-transparent pixels take the blended
     * color. The non-null assertion in draw requires this resource to load.
     */
    private val stateSelector = ContextCompat.getDrawable(context, R.drawable.dic_tab_state_selector)
    private var selected = false
    private var focused = false
    private var focusFraction = 0f
    private val bounds = RectF()
    private val evaluator = ArgbEvaluator()

    private fun createTextPaint(): Paint {
        val result = Paint()
        result.isAntiAlias = true

        // The 16dp size is converted to pixels and truncated to a whole number. For example, a
        // density of 1.5 gives 24px, and 2.625 gives exactly 42px.
        result.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt().toFloat()

        result.textAlign = Paint.Align.LEFT
        val typedValue = TypedValue()
        // From API 29 the platform fontFamily attribute is read, and before that the app's own
        // attribute. If the theme does not resolve it, the paint keeps its default typeface.
        if (context.theme.resolveAttribute(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) android.R.attr.fontFamily else R.attr.fontFamily, typedValue, true)) {
            val font = typedValue.resourceId
            result.typeface = ResourcesCompat.getFont(context, font)
        }
        return result
    }

    private val textPaint: Paint = createTextPaint()

    private val offColor = style.backgroundColor(context, false)
    private val onColor = style.backgroundColor(context, true)

    private fun  dimen(id: Int): Float = context.resources.getDimension(id)

    /**
     * Returns true only when the value actually changes, so a caller can redraw just in that case.
     * The same contract holds for setFocused.
     */
    fun setSelected(selected: Boolean): Boolean {
        if (this.selected == selected) return false
        this.selected = selected
        return true
    }

    fun setFocused(focused: Boolean): Boolean {
        if (this.focused == focused) return false
        this.focused = focused
        return true
    }

    /**
     * Not clamped. At 0 the blended colors are the "off" colors, at 1 they are the "on" colors,
     * and at 0.5 each ARGB channel lies halfway between them.
     */
    fun setFocusFraction(focusedFraction: Float) {
        focusFraction = focusedFraction
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    /**
     * Layers are painted in order, each over the previous one: shadowed background, tinted
     * selector, optional outline, icon, then label.
     */
    override fun draw(canvas: Canvas) {
        val night = DeviceUtils.isDarkMode(context)

        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            setShadowLayer(
                dimen(R.dimen.dic_toolbar_elevation).toInt().toFloat(),
                0f,
                dimen(R.dimen.dic_toolbar_elevation_offset).toInt().toFloat(),
                Color.argb(66, 0, 0, 0)
            )
            color = if (night) Color.BLACK else Color.TRANSPARENT
        }
        // The radius is truncated to whole pixels and shared by the background and the outline, so
        // their corners match.
        val radius = dimen(R.dimen.dic_chip_corner_radius).toInt()
        bounds.set(getBounds())
        canvas.drawRoundRect(bounds, radius.toFloat(), radius.toFloat(), backgroundPaint)

        val backColorOff = style.backgroundColor(context, false)
        val backColorOn = style.backgroundColor(context, true)
        // ArgbEvaluator interpolates each channel separately and returns a boxed value, hence the
        // cast to Int.
        val backColor = evaluator.evaluate(focusFraction, backColorOff, backColorOn) as Int
        stateSelector!!.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(backColor, BlendModeCompat.SRC_ATOP)
        // The selector is placed at the origin with the chip's width and height, while the
        // background and outline use getBounds() exactly as given.
        stateSelector.setBounds(0, 0, getBounds().width(), getBounds().height())
        stateSelector.draw(canvas)

        // Outline the chip when unfocused in light mode or focused in dark mode
        if (night && focused || !night && !focused) {
            // The stroke is two thirds of the dimension, truncated. For example, 3px gives 0.67 ×
            // 3 = 2.01, which becomes 2px.
            val strokeWidth = (0.67 * dimen(R.dimen.dic_toolbar_stroke_width)).toInt()
            val strokeColor = style.textColor(context, focused)
            val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
            strokePaint.color = strokeColor
            strokePaint.style = Paint.Style.STROKE
            strokePaint.strokeWidth = strokeWidth.toFloat()
            val strokeBounds = RectF(bounds)
            // A stroke is centered on its path, so insetting by half the width keeps the whole
            // outline inside the bounds.
            strokeBounds.inset(strokeWidth / 2f, strokeWidth / 2f)
            canvas.drawRoundRect(strokeBounds, radius.toFloat(), radius.toFloat(), strokePaint)
        }

        val iconPadding = dimen(R.dimen.dic_chip_padding).toInt()
        val iconLeft = iconPadding
        val iconTop = dimen(R.dimen.dic_icon_offset).toInt()
        val iconWidth = dimen(R.dimen.dic_icon_size).toInt()

        // The icon shape follows the selected state, but its tint follows the focused state.
        val localIcon = style.loadIcon(context, selected)
        localIcon.setTint(style.textColor(context, focused))
        localIcon.setBounds(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconWidth)
        localIcon.draw(canvas)


        // The label color blends the style's iconTint values, not textColor, using the same focus
        // fraction as the background.
        val textColorOff = style.iconTint(context, false)
        val textColorOn = style.iconTint(context, true)
        val textColor = evaluator.evaluate(focusFraction, textColorOff, textColorOn) as Int
        textPaint.color = textColor

        // The text starts after the padding, the icon and the padding again. For example, padding
        // 12 with icon 24 gives x = 48. The baseline centers the glyphs, since ascent is negative.
        // For example, height 40, ascent −15 and descent 4 give 20 − (−11 / 2) = 25.5.
        canvas.drawText(
            style.label(selected),
            (iconLeft * 2 + iconWidth).toFloat(),
            (getBounds().height() shr 1) - (textPaint.ascent() + textPaint.descent()) / 2,
            textPaint
        )
    }
}
