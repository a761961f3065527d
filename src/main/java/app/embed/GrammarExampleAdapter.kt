/*
 * Turns grammar examples into views, with one layout per example type and a row per line of
 * Chinese words plus its translation. getView binds only views it inflates itself, and a supplied
 * view comes back unchanged. Numbered examples share a running counter across calls, so positions
 * must be requested in order. computeTopMargin lines the example number up with the text, using
 * font metrics of the selected character set.
 */
package app.embed

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import app.content2.getDimension2
import java.util.Locale
import org.pridara.duchinese.R
import org.pridara.duchinese.models.AppPreferences
import org.pridara.duchinese.models.Example
import org.pridara.duchinese.models.ExampleType
import org.pridara.duchinese.models.Line
import org.pridara.duchinese.models.WordEntry
import org.pridara.duchinese.models.marquee.MarqueeWord2
import org.pridara.duchinese.ui.fragments.grammar.GrammarExampleContentView

class GrammarExampleAdapter(context: Context, private val examples: List<Example>) :
    ArrayAdapter<Example?>(context, 0, examples) {
    /**
     * Next number to show. An example's ordinal overrides it, NUMBERED examples show it and
     * advance it, and other types reset it to 1. For NUMBERED, NUMBERED with ordinal 5, NUMBERED,
     * CORRECT, NUMBERED the numbers shown are 1, 5, 6, then 1.
     */
    private var currentNumber = 1

    /**
     * Count and items come straight from the examples list.
     */
    override fun getCount(): Int {
        return examples.size
    }

    override fun getItem(position: Int): Example {
        return examples[position]
    }

    override fun getView(position: Int, sourceView: View?, parent: ViewGroup): View {
        val nextExample = getItem(position)
        val type = nextExample.type

        var resId = 2131558665
        // A type outside the four cases, such as null, keeps the CORRECT layout.
        when (type) {
            ExampleType.CORRECT -> resId = 2131558665
            ExampleType.INCORRECT -> resId = 2131558666
            ExampleType.NUMBERED -> resId = 2131558667
            ExampleType.UNNUMBERED -> resId = 2131558668
            else -> {}
        }

        var sourceView = sourceView
        val view: View
        if (sourceView == null) {
            val inflater = LayoutInflater.from(context)
            sourceView = inflater.inflate(resId, parent, false)
            view = sourceView

            val exampleNumberText = view.findViewById<View>(R.id.exampleNumber)
            val layoutParams = exampleNumberText.layoutParams
            // The margin is set only when the params support margins.
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.topMargin = computeTopMargin(context, type)
            }

            val containerView = view.findViewById<LinearLayout>(R.id.exampleContainer)
            val lines = nextExample.lines
            val ordinal = nextExample.ordinal
            // The ordinal applies even with no lines or container. The numbering and the reset
            // below happen only when both exist.
            if (ordinal != null) {
                this.currentNumber = ordinal
            }

            if (containerView != null && lines != null) {
                val iterator: Iterator<Line> = lines.iterator()
                while (iterator.hasNext()) {
                    val line = iterator.next()
                    // Read again for each line, so rows use the setting current when they are
                    // bound.
                    val enabled = AppPreferences.requireInstance().isCharacterSetEnabled()

                    val marqueeWords: MutableList<MarqueeWord2> = ArrayList()
                    val words = line.words
                    if (words != null) {
                        for (word: WordEntry? in words) {
                            // A null highlight flag counts as not highlighted.
                            val marqueeWord = MarqueeWord2(
                                word!!.hanzi,
                                word.tcHanzi,
                                enabled,
                                word.pinyin,
                                word.isHighlighted ?: false
                            )
                            marqueeWord.isPinned = true
                            marqueeWords.add(marqueeWord)
                        }
                    }
                    val line_view = GrammarExampleContentView(context)
                    line_view.bindContent(marqueeWords, line.translation)
                    containerView.addView(line_view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }

                if (type == ExampleType.NUMBERED) {
                    if (exampleNumberText is TextView) {
                        exampleNumberText.text = currentNumber.toString()
                    }

                    this.currentNumber += 1
                } else {
                    this.currentNumber = 1
                }
            }
        } else {
            view = sourceView
        }

        return view
    }

    private fun computeTopMargin(context: Context, type: ExampleType?): Int {
        // Top margin of the example number, derived from the height of the Chinese text lines.
        val BASE_MARGIN = if (type == ExampleType.UNNUMBERED) 16 else 24

        // The same preference picks the typeface and the paint locale, so the metrics match the
        // glyphs shown.
        val useTcHanzi = AppPreferences.requireInstance().isCharacterSetEnabled()
        val characterSet = AppPreferences.getCharacterSet(context)
        val typeface = characterSet.loadTypeface(context, useTcHanzi)

        // Example at density 2, with a small height of 30 px and a large height of 60 px, for a
        // NUMBERED example: 30 + 16 + (60 - 48) / 2 - 4 = 48 px.
        var margin = textHeightSmall(context, typeface, useTcHanzi)

        margin += dpToPx(8)

        // Half of the difference between the large text height and the base margin.
        val heightDifference =
            textHeightLarge(context, typeface, useTcHanzi) - dpToPx(BASE_MARGIN)
        margin += heightDifference / 2

        // Fixed adjustment of a few pixels.
        margin -= 4

        // Truncates toward zero, so 47.9 becomes 47.
        return margin.toInt()
    }

    /**
     * The locale follows tcHanzi, so glyph choice, and with it the metrics, match the traditional
     * or simplified set.
     */
    private fun createPaint(typeface: Typeface, textSize: Float, tcHanzi: Boolean): Paint {
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.setTypeface(typeface)
        paint.setTextSize(textSize)
        paint.setTextLocale(if (tcHanzi) Locale.TRADITIONAL_CHINESE else Locale.SIMPLIFIED_CHINESE)
        return paint
    }

    private fun textHeightLarge(context: Context, typeface: Typeface, tcHanzi: Boolean): Float {
        val textSizeLarge = context.getDimension2(2131165359)
        val fontMetricsLarge = createPaint(typeface, textSizeLarge, tcHanzi).getFontMetrics()
        // Ascent is negative, so descent minus ascent is the full line span at the large size.
        return fontMetricsLarge.descent - fontMetricsLarge.ascent
    }

    /**
     * Same measure at the small text size.
     */
    private fun textHeightSmall(context: Context, typeface: Typeface, tcHanzi: Boolean): Float {
        val textSizeSmall = context.getDimension2(2131165360)
        val fontMetricsSmall = createPaint(typeface, textSizeSmall, tcHanzi).getFontMetrics()
        return fontMetricsSmall.descent - fontMetricsSmall.ascent
    }

    /**
     * Scales by display density: 8 dp at density 2.0 gives 16 px.
     */
    private fun dpToPx(dp: Int): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics)
    }
}
