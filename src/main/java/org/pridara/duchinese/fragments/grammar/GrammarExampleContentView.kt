/*
 * Stacks a marquee of example words above an optional translation line, inside a layout it
 * inflates into itself when built. setContent reads the hanzi, font and transliteration settings
 * from the stored preferences, applies them to the marquee, and then hands over the words.
 * onMeasure measures each child at the given width, adds their heights plus a fixed gap, and gives
 * the frame that sum as an exact height.
 */
package org.pridara.duchinese.fragments.grammar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.View.MeasureSpec
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.FrameLayout
import android.widget.TextView
import org.pridara.duchinese.R
import org.pridara.duchinese.marquee.GrammarMarqueeView
import org.pridara.duchinese.models.json.MarqueeWord
import prefs.AppPrefs
import helpers.ResourceUtils

class GrammarExampleContentView : FrameLayout {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflateContent()
    }

    constructor(context: Context) : super(context) {
        inflateContent()
    }

    /**
     * Each access looks the child up by id and yields null if the layout lacks it, so callers copy
     * it to a local once.
     */
    private val marqueeView: GrammarMarqueeView? get() = findViewById(R.id.marquee_view)
    private val translationView: TextView? get() = findViewById(R.id.translation_view)

    /**
     * Starts at 0, so the first measure with a non-zero height takes the super.measure branch.
     */
    private var lastMeasuredHeight: Int = 0

    private fun inflateContent() {
        View.inflate(context, R.layout.view_grammar_example_content, this)
    }

    fun setContent(marqueeWords: List<MarqueeWord>, translation: String?) {
        val translationView = translationView

        marqueeView?.apply {
            val useTcHanzi = AppPrefs.useTcHanzi(this@GrammarExampleContentView.context)
            val fontFamily = AppPrefs.fontFamily(this@GrammarExampleContentView.context)
            val transliterationMode = AppPrefs.transliterationMode(this@GrammarExampleContentView.context)
            val hanziSize = ResourceUtils.dimension(this@GrammarExampleContentView.context, R.dimen.grammar_hanzi_example)
            val pinyinSize = ResourceUtils.dimension(this@GrammarExampleContentView.context, R.dimen.grammar_pinyin_example)

            setFont(fontFamily)
            setUseTcHanzi(useTcHanzi)
            setTransliterationMode(transliterationMode)
            setHanziSize(hanziSize)
            setPinyinSize(pinyinSize)
            // The style setters run before the words are passed in.
            setupWithMarqueeWords(marqueeWords)
        }

        // Only null hides the line with GONE; an empty string still leaves it visible.
        if (translation != null) {
            translationView?.text = translation
            translationView?.visibility = View.VISIBLE
        } else {
            translationView?.visibility = View.GONE
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The spec's size is used whatever its mode.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val translationView = translationView
        val marqueeView = marqueeView

        var height = 0
        if (marqueeView != null) {
            marqueeView.measure(
                makeMeasureSpec(width, MeasureSpec.EXACTLY),
                makeMeasureSpec(12, MeasureSpec.UNSPECIFIED)
            )
            height += marqueeView.measuredHeight
        }

        // The gap is added even when a child is missing, e.g. marquee 120 + 8 + translation 40
        // gives a height of 168.
        height += 8

        if (translationView != null) {
            translationView.measure(
                makeMeasureSpec(width - (ResourceUtils.dimension(context, R.dimen.spacing_marquee_horizontal) * 2).toInt(), MeasureSpec.EXACTLY),
                makeMeasureSpec(
                    12,
                    MeasureSpec.UNSPECIFIED
                )
            )
            height += translationView.measuredHeight
        }

        val wSpec = makeMeasureSpec(width, MeasureSpec.EXACTLY)
        val hSpec = makeMeasureSpec(height, MeasureSpec.EXACTLY)

        // Re-measure only when the total height changed
        if (lastMeasuredHeight != height) {
            lastMeasuredHeight = height
            // When the height is new, it is stored and a full measure pass runs with the exact
            // specs; an unchanged height only reruns the frame's own onMeasure.
            super.measure(wSpec, hSpec)
        } else {
            super.onMeasure(wSpec, hSpec)
        }
    }
}
