/*
 * Overlay view that draws the background shape for the currently focused marquee word. Callers
 * supply the text paint, the word list and the focused index. Setting the words or a new index
 * triggers a redraw. onDraw paints the focused word, and for MarqueeWord items with a non-zero
 * highlightOffset it also paints the word that offset points to. Grammar-highlighted words use the
 * red paint only while grammar is enabled.
 */
package org.pridara.duchinese.ui.views.marquee

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import org.pridara.duchinese.R
import org.pridara.duchinese.models.marquee.BaseMarqueeWord
import org.pridara.duchinese.models.marquee.MarqueeWord
import org.pridara.duchinese.models.marquee.MarqueeWord2
import app.content2.resolveColorInt

class MarqueeFocusView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val cornerRadius = R.color.qualitativeRedLight.resolveColorInt(context)
    
    private val normalPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.primaryLight) }
    private val highlightPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.red) }

    private val TAG = "MarqueeFocusView"

    private var textPaint: Paint? = null

    private var marqueeWords: List<BaseMarqueeWord>? = null

    /**
     * -1 means no word is focused, and onDraw then draws nothing.
     */
    private var highlightIndex: Int = -1

    private var grammarEnabled = true

    init {
        // Force dark is turned off on Android 10+, so the system does not recolour the fixed
        // highlight colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
    }

    fun setTextPaint(paint: Paint) {
        textPaint = paint
    }

    fun setMarqueeWords(marqueeWords: List<BaseMarqueeWord>?) {
        this.marqueeWords = marqueeWords
        invalidate()
    }

    fun setHighlightIndex(highlightIndex: Int) {
        // Skipping equal indices avoids redundant invalidations when the same index is set
        // repeatedly.
        if (highlightIndex != this.highlightIndex) {
            this.highlightIndex = highlightIndex
            invalidate()
        }
    }

    /**
     * There is no invalidate here, so the change only shows on the next redraw caused by something
     * else.
     */
    fun setGrammarEnabled(enabled: Boolean) {
        grammarEnabled = enabled
    }

    private fun drawWord(canvas: Canvas, word: BaseMarqueeWord) {
        val paintToUse = if (word.isGrammarHighlighted && grammarEnabled) {
            highlightPaint
        } else {
            normalPaint
        }
        // drawText is false, so the painter is asked for the word's backdrop and not its
        // characters. The size value 21f is passed unchanged.
        MarqueeWordPainter.drawWord(canvas, word, paintToUse, textPaint, 21f, drawText = false, cornerRadius)
    }

    override fun onDraw(canvas: Canvas) {
        val marqueeWords = marqueeWords ?: return
        if (highlightIndex == -1) return
        val numWords = marqueeWords.size
        // This guards against a stale index left after the word list was replaced by a shorter
        // one.
        if (highlightIndex !in 0 until numWords) return
        
        val highlightWord = marqueeWords[highlightIndex]
        drawWord(canvas, highlightWord)
        
        // Words with a lemma offset only draw themselves; others may also draw the word at their highlight offset
        val matchesLemmaOffset = (highlightWord as? MarqueeWord2)?.lemmaOffset != null
        if (!matchesLemmaOffset) {
            val offset = (highlightWord as? MarqueeWord)?.highlightOffset ?: 0
            if (offset != 0) {
                // Example: focused index 3 with offset -2 also draws index 1. An offset of 5 in a
                // list of 4 words lands outside the list and is skipped.
                val destinationIndex = highlightIndex + offset
                if (destinationIndex in 0 until marqueeWords.size) {
                    drawWord(canvas, marqueeWords[destinationIndex])
                }
            }
        }
    }

}
