/*
 * Draws a fixed-size rounded badge, pinned to the top-right corner, that shows a word level's
 * short name on a level-specific color. All sizes are fixed once in init from the display density.
 * onMeasure hides the view when its width is below the badge width, and setLevel triggers a
 * redraw. Nothing is drawn while the level is UNKNOWN.
 */
package org.pridara.duchinese.ui.views.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.core.content.res.ResourcesCompat
import app.content2.resolveColorInt
import app.resources.ReleaseFlags
import org.pridara.duchinese.R
import org.pridara.duchinese.models.CoreWord.Level

class LevelBadgeView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    View(context, attrs, defStyleAttr) {

    private var level: Level = Level.UNKNOWN

    private val badgeRect = RectF()

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textColor: Int

    private val padding: Float
    private val minWidth: Float
    private val badgeHeight: Float
    private val strokeWidth: Float
    private val textInset: Float

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keep the level colors as they are when dark mode is forced.
            isForceDarkAllowed = false
        }
        val density = resources.displayMetrics.density
        textPaint.apply {
            setColor(R.color.fontIconDark.resolveColorInt(context))
            textSize = 16 * density
            setTypeface(ResourcesCompat.getFont(context, R.font.font_roboto_medium))
        }
        textColor = R.color.white.resolveColorInt(context)
        padding = 10 * density
        // The badge width depends on the release flag; at density 2 it is 132 px when stable and
        // 168 px otherwise.
        minWidth = (if (ReleaseFlags.isStable()) 66 else 84) * density
        badgeHeight = 30 * density
        strokeWidth = 2 * density
        textInset = strokeWidth
    }

    /**
     * Any level outside LEVEL_1 to LEVEL_7 falls back to special_one, though UNKNOWN never gets
     * here because onDraw returns first.
     */
    private fun colorForLevel(level: Level): Int {
        val r = when (level) {
            Level.LEVEL_1 -> R.color.level_1
            Level.LEVEL_2 -> R.color.level_2
            Level.LEVEL_3 -> R.color.level_3
            Level.LEVEL_4 -> R.color.level_4
            Level.LEVEL_5 -> R.color.level_5
            Level.LEVEL_6 -> R.color.level_6
            Level.LEVEL_7 -> R.color.level_7
            else -> R.color.special_one
        }
        return r.resolveColorInt(context)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (level == Level.UNKNOWN) {
            return
        }
        val roundedRadius = badgeHeight / 3

        backgroundPaint.setColor(colorForLevel(level))
        // The badge is right-aligned. At density 2, stable, in a 200 px wide view, left is 68, so
        // the rect spans 68 to 200 across and 0 to 60 down, with a corner radius of 20.
        val left = width - minWidth
        badgeRect.apply {
            this.left = left.toFloat()
            top = 0f
            this.right = width.toFloat()
            bottom = badgeHeight
        }
        canvas.drawRoundRect(
            /* rect     = */ badgeRect,
            /* rx       = */ roundedRadius,
            /* ry       = */ roundedRadius,
            /* paint    = */ backgroundPaint
        )

        // borderPaint keeps Paint's default fill style, so this path is filled solid with the
        // white textColor rather than outlined. That leaves the level color showing as a strip of
        // width padding on the left and a strokeWidth margin on the other sides.
        borderPaint.setColor(textColor)
        val strokePath = Path()
        val cornerRadius = roundedRadius * 0.9f
        // Radii go in pairs clockwise from the top-left, so only the right-hand corners are
        // rounded; the panel's left edge stays square against the colored strip.
        val radii =
            floatArrayOf(0f, 0f, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0f, 0f)
        strokePath.addRoundRect(
            /* left   = */ left + padding,
            /* top    = */ strokeWidth,
            /* right  = */ width - strokeWidth,
            /* bottom = */ badgeHeight - strokeWidth,
            /* radii  = */ radii,
            /* dir    = */ Path.Direction.CW,
        )
        canvas.drawPath(strokePath, borderPaint)

        // Continuing the example, the text starts at x = 68 + 40 - 4 = 104 with its baseline at
        // (60 + 32) / 2 - 4 = 42, and it is drawn in the dark textPaint color, not textColor.
        canvas.drawText(
            /* text  = */ level.shortName,
            /* x     = */ left + padding * 2 - textInset,
            /* y     = */ (badgeHeight + textPaint.textSize) / 2 - textInset,
            /* paint = */ textPaint,
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Hide the badge when there is not enough room for it.
        if (MeasureSpec.getSize(widthMeasureSpec) < minWidth) {
            visibility = INVISIBLE
        } else {
            visibility = VISIBLE
        }
    }

    fun setLevel(value: Level?) {
        // Null maps to UNKNOWN, which clears the badge; invalidate alone is enough because the
        // measured size never depends on the level.
        level = value ?: Level.UNKNOWN
        invalidate()
    }
}
