/*
 * Overlay view that draws every grammar-highlighted marquee word, text included, and fades itself
 * in and out. It draws only after a marquee view, a word list and a paint have all been set. The
 * marquee view is used only as that precondition. New words trigger a redraw, while paint changes
 * wait for the next one.
 */
package org.pridara.duchinese.ui.views.marquee

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.View
import org.pridara.duchinese.models.marquee.BaseMarqueeWord
import app.richtext.dpToPx

class MarqueeGrammarHighlightView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var hanziPaint: Paint? = null

    private var marqueeView: MarqueeView? = null
    private var paint: Paint? = null

    /**
     * Four density-independent pixels, converted once to pixels for this context's screen density.
     */
    private var spacing = 4.dpToPx(context)

    init {
        // setWillNotDraw(false) is needed so the framework calls onDraw for this view.
        setWillNotDraw(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
    }

    private var marqueeWords: List<BaseMarqueeWord>? = null

    val isVisible: Boolean
        get() {
            return visibility == VISIBLE
        }

    fun setHanziPaint(hanziPaint: Paint) {
        this.hanziPaint = hanziPaint
    }

    fun setMarqueeView(marqueeView: MarqueeView?) {
        this.marqueeView = marqueeView
    }

    fun setMarqueeWords(marqueeWords: List<BaseMarqueeWord>?) {
        this.marqueeWords = marqueeWords
        invalidate()
    }

    fun setPaint(paint: Paint?) {
        this.paint = paint
    }

    override fun onDraw(canvas: Canvas) {
        val marqueeView = marqueeView ?: return
        val marqueeWords = marqueeWords ?: return
        val textPaint = paint ?: return

        // Unlike the focus view, this passes drawText = true and the hanzi paint as the text
        // paint.
        for (word in marqueeWords) {
            if (!word.isGrammarHighlighted) continue
            MarqueeWordPainter.drawWord(canvas, word, textPaint, hanziPaint, spacing.toFloat(), drawText = true)
        }
    }

    fun setVisible(visibleInput: Boolean) {
        if (visibleInput)  {
            // Alpha is reset to 0 before the view becomes visible, so it always fades in from
            // transparent. Clearing the listener stops an unfinished hide animation from setting
            // GONE after the show.
            alpha = 0f
            visibility = View.VISIBLE
            animate().alpha(1f)
                .setDuration(200)
                .setListener(null)
        } else {
            animate().alpha(0f)
                .setDuration(200)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The view becomes GONE only after the 200 ms fade-out finishes, so it
                        // stays visible while it fades.
                        visibility = View.GONE
                    }
                })
        }
    }
}
