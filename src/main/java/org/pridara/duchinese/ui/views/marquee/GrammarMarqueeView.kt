package org.pridara.duchinese.ui.views.marquee

import android.content.Context
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.View.MeasureSpec
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import org.pridara.duchinese.R
import org.pridara.duchinese.models.json.MarqueeWord
import org.pridara.duchinese.util.FontFamily
import prefs.AppPrefs
import helpers.Logger
import helpers.PinyinTransliterator
import helpers.ThemeUtils
import java.util.Locale
import kotlin.math.max

// Lays out marquee words with their transliteration above the hanzi
class GrammarMarqueeView : FrameLayout {
    private val horizontalSpacing = resources.getDimension(R.dimen.spacing_marquee_horizontal).toInt()
    private val verticalSpacing = resources.getDimension(R.dimen.spacing_marquee_vertical).toInt()
    private val lineSpacing = resources.getDimension(R.dimen.spacing_marquee_line_spacing)
    private val pinyinVerticalSpacing = resources.getDimension(R.dimen.spacing_marquee_pinyin_vertical)

    private var lineCount = 1
    private var useTcHanzi = false
    private val transliterator = PinyinTransliterator()
    private var transliterationMode = TransliterationMode.TRANSLITERATION_MODE_PINYIN
    private var hanziSize = 0f
    private var pinyinSize = 0f

    private var lineHeight: Int = 0 // top to top
    private var lastWidth: Int = 0
    private var cachedEstimatedHeight: Int = 0

    private var marqueeWords: List<MarqueeWord>? = null

    private var marqueeTextView: MarqueeTextView? = null
    private var marqueePinyinView: MarqueePinyinView? = null

    private var hanziPaint: Paint? = null
    private var typeface: Typeface? = null
    private var silentPaint: Paint? = null
    private var pinyinPaint: Paint? = null

    private fun createPaint(typeface: Typeface?, textSize: Float, @ColorInt color: Int): Paint {
        val textPaint = Paint()
        textPaint.isAntiAlias = true
        textPaint.color = color
        textPaint.typeface = typeface
        textPaint.textSize = textSize
        textPaint.textLocale = if (useTcHanzi) Locale.TRADITIONAL_CHINESE else Locale.SIMPLIFIED_CHINESE
        return textPaint
    }

    /**
     * Gives -1 when the entry at index is not a defined dimension; the TypedArray is recycled
     * before returning.
     */
    private fun loadHanziSize(index: Int): Float {
        val typedArray = resources.obtainTypedArray(R.array.font_hanzi_sizes)
        val size = typedArray.getDimension(index, -1f)
        typedArray.recycle()
        return size
    }

    private fun loadPinyinSize(index: Int): Float {
        val typedArray = resources.obtainTypedArray(R.array.font_pinyin_sizes)
        val size = typedArray.getDimension(index, -1f)
        typedArray.recycle()
        return size
    }

    /**
     * Line height is recomputed first because layoutCharacters uses it for line advances and slot
     * heights.
     */
    private fun refreshLayout() {
        computeLineHeight()
        computeLineHeight()
        relayoutWords(lastWidth)
        bindChildViews()
        requestLayout()
        marqueeTextView?.invalidate()
        marqueePinyinView?.invalidate()
    }

    /**
     * A width of 0 means no measure pass has happened yet, so layout waits for onMeasure;
     * lineCount is reset because layoutCharacters only ever adds to it.
     */
    private fun relayoutWords(width: Int) {
        if (width == 0) {
            return
        }
        if (marqueeWords != null) {
            lineCount = 1
            layoutCharacters(width)
        }
    }

    /**
     * Tone-mark mode draws pinyin 8 dp larger, e.g. at density 2.0 a 24 px size becomes 40 px.
     */
    private fun applyPinyinSize(pinyinSize: Float, mode: TransliterationMode) {
        if (mode == TransliterationMode.TRANSLITERATION_MODE_TONE_MARKS) {
            val pixelSize = 8 * resources.displayMetrics.density
            pinyinPaint?.textSize = pinyinSize + pixelSize
        } else {
            pinyinPaint?.textSize = pinyinSize
        }
    }

    private fun bindChildViews() {
        marqueeTextView = findViewById(R.id.marquee_text_view)
        marqueePinyinView = findViewById(R.id.marquee_pinyin_view)
        marqueeTextView?.setMarqueeWords(marqueeWords)
        marqueeTextView?.setTextPaint(hanziPaint)
        marqueeTextView?.setSilentTextPaint(silentPaint)
        marqueePinyinView?.setMarqueeWords(marqueeWords)
        marqueePinyinView?.setPaint(pinyinPaint)
        marqueePinyinView?.visibility = View.VISIBLE
    }

    /**
     * For example a 70 px line height over 3 lines gives 210 px.
     */
    private val estimatedHeight: Int
        get() = lineHeight * lineCount

    /**
     * Sizes come from the preference indices; the pinyin paint starts in pinyin mode until
     * setTransliterationMode replaces it.
     */
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        Logger.debug("GrammarMarqueeView", "-> : constructor")
        val hanziSizeIndex = AppPrefs.hanziSizeIndex(context)
        val pinyinSizeIndex = AppPrefs.pinyinSizeIndex(context)
        hanziSize = loadHanziSize(hanziSizeIndex)
        pinyinSize = loadPinyinSize(pinyinSizeIndex)
        loadPaints(context, AppPrefs.fontFamily(context).typeface(context, AppPrefs.useTcHanzi(context)))
        setupTransliterationPaint(context)
        computeLineHeight()
    }

    /**
     * The new paint uses the plain pinyinSize; setTransliterationMode applies the tone-mark
     * enlargement afterwards.
     */
    private fun setupTransliterationPaint(context: Context) {
        val typeface: Typeface = when (transliterationMode) {
            TransliterationMode.TRANSLITERATION_MODE_TONE_MARKS -> MarqueeActivity.getTonemarksTypeface(context)
            TransliterationMode.TRANSLITERATION_MODE_BOPOMOFO -> MarqueeActivity.getBopomofoTypeface(context)
            TransliterationMode.TRANSLITERATION_MODE_PINYIN -> MarqueeActivity.getPinyinTypeface(context)
        }
        pinyinPaint = createPaint(typeface, pinyinSize, ContextCompat.getColor(context, R.color.marqueePinyin))
    }

    private fun loadPaints(context: Context, typeface: Typeface?) {
        this.typeface = typeface
        hanziPaint = createPaint(typeface, hanziSize, ContextCompat.getColor(context,
            if (ThemeUtils.isDarkTheme(getContext())) R.color.marqueeSilentTextDark else R.color.marqueeText))
        silentPaint = createPaint(typeface, hanziSize, ContextCompat.getColor(context,
            if (ThemeUtils.isDarkTheme(getContext())) R.color.marqueeSilentTextDark else R.color.marqueeSilentText))
    }

    /**
     * Truncated to whole pixels, e.g. 40 + 20 + 4 + 6 gives 70.
     */
    private fun computeLineHeight() {
        lineHeight = (hanziSize + pinyinSize + pinyinVerticalSpacing + lineSpacing).toInt()
    }

    /**
     * Places each syllable of one word above its characters, row by row. A row is packed as a run
     * when its pinyin is wider than its slots or some characters have no syllable; otherwise each
     * syllable is centred over its character. Both are clamped between rightExtent and the right
     * margin.
     */
    private fun layoutPinyinPositions(word: MarqueeWord, syllableCount: Int, parentWidth: Int, spaceWidth: Int) {
        if (!word.hasPinyin()) {
            return
        }

        val fm = pinyinPaint!!.fontMetrics

        // totalWidth sums the pinyin widths of the current row, with spaces between them
        var totalWidth = -spaceWidth.toDouble()
        // usedWidth sums the slot widths of the current row
        var usedWidth = 0.0
        // rightExtent is the lowest x at which the next pinyin may start
        var rightExtent = 0.0
        // rowStart is the index of the first character of the current row
        var rowStart = 0

        word.marqueeCharacters.forEachIndexed { cix, ch ->
            // Only characters that have a syllable add to totalWidth
            if (syllableCount > cix) {
                // Starting at minus one space gives n widths with n - 1 gaps, e.g. widths 30 and
                // 40 with space 6 sum to 76.
                totalWidth += ch.pinyinBounds.width() + spaceWidth
            }


            usedWidth += ch.slot.width()

            var isLineBreak = true
            var forceReset = false
            if (word.marqueeCharacters.size > cix + 1) {
                val nextCh = word.marqueeCharacters[cix + 1]
                val isAdjacentLineBreak = ch.lineIndex != nextCh.lineIndex
                isLineBreak = isAdjacentLineBreak || forceReset
                forceReset = isAdjacentLineBreak

                // When the pinyin ends in an apostrophe and r, the row closes after the
                // second-to-last syllable, so the last syllable sits in a row of its own.
                if (word.pinyin.length > 2 && (word.pinyin.substring(word.pinyin.length - 2) == "'r" || word.pinyin.substring(word.pinyin.length - 2) == "\u2018r")) {
                    if (cix == syllableCount - 2) {
                        isLineBreak = true
                    }
                }
            }


            if (isLineBreak) {
                var highXCSOL = 0.0
                // Half the excess on each side, e.g. pinyin 100 wide over slots 80 wide shifts the
                // run 10 px left.
                var extraFromOverhang = (totalWidth - usedWidth) * 0.5
                val shouldLabel = extraFromOverhang > 0 || syllableCount < word.marqueeCharacters.size
                var currentXOffset = 0.0
                (rowStart until Math.min(cix + 1, syllableCount)).forEach { ix2 ->
                    val ch2 = word.marqueeCharacters[ix2]

                    if (ix2 == rowStart) {
                        rightExtent = Math.max(rightExtent, (horizontalSpacing - ch2.pinyinBounds.left).toDouble())
                        // Highest start x that keeps the whole run inside the right margin, e.g.
                        // 1000 - 16 - 0 - 100 gives 884.
                        highXCSOL = (parentWidth * (1) - horizontalSpacing - ch2.pinyinBounds.left) - totalWidth

                        currentXOffset = Math.max(Math.min((ch2.slot.left - ch2.pinyinBounds.left) - extraFromOverhang, highXCSOL), rightExtent)
                    }


                    var pos = ch2.position

                    // Pinyin sits above the hanzi baseline by the hanzi size plus spacing;
                    // fontMetrics.ascent is negative, so tone-mark mode moves it down by half the
                    // ascent.
                    var currentYOffset: Double = (pos.y - hanziSize - pinyinVerticalSpacing).toDouble()
                    if (transliterationMode == TransliterationMode.TRANSLITERATION_MODE_TONE_MARKS) {
                        currentYOffset -= 0.5 * fm.ascent
                    }
                    if (shouldLabel) {
                        pos = Point(currentXOffset.toInt(), currentYOffset.toInt())
                        ch2.pinyinPosition = pos
                        currentXOffset += ch2.pinyinBounds.width() + spaceWidth
                        rightExtent = currentXOffset
                    } else {
                        val newX = (Math.max(Math.min(ch2.bounds.left - ch2.pinyinBounds.left + 0.5 * ch2.bounds.width() - 0.5 * ch2.pinyinBounds.width(), highXCSOL) , rightExtent))
                        ch2.pinyinPosition = Point(newX.toInt(), currentYOffset.toInt())
                        rightExtent = newX + ch2.pinyinBounds.width() + spaceWidth
                    }
                }
                // When the next character is on another line, the next row may start again from
                // the left edge.
                rightExtent = if (forceReset) 0.0 else rightExtent
                totalWidth = -spaceWidth.toDouble()
                rowStart = cix + 1
                usedWidth = 0.0
            }
        }
    }

    /**
     * Gives every character its position, bounds, pinyinBounds, slot, lineIndex and startsLine,
     * and adds one to lineCount per wrap. typeface must be set, or the !! below throws.
     */
    private fun layoutCharacters(parentWidth: Int) {
        // It sets up word and bounding boxes for individual characters

        var pos = Point(horizontalSpacing, (hanziSize + pinyinSize + verticalSpacing).toInt())
        var buf = FloatArray(1);
        hanziPaint?.getTextWidths("\u3000", buf)
        // Characters that are spaces advance by half an ideographic space; pinyin gaps are three
        // quarters of a pinyin space.
        val spaceWidth = (0.5 * buf[0]).toInt()
        pinyinPaint?.getTextWidths(" ", buf)
        val adjustedSpaceWidth = (0.75 * buf[0]).toInt()

        var lineNum = 0
        var isFirstWord = true

        marqueeWords?.forEach { word ->

            val (syllableCount, pinyinItr) = if (word.hasPinyin() && !word.isSyllableCountPinyin) {
                var transliteration = word.pinyin
                transliteration = when (transliterationMode) {
                    TransliterationMode.TRANSLITERATION_MODE_TONE_MARKS -> transliterator.toneMarks(transliteration)
                    TransliterationMode.TRANSLITERATION_MODE_BOPOMOFO -> transliterator.bopomofo(transliteration)
                    else -> transliteration
                }

                // Trailing empty entries are dropped, but doubled spaces still yield empty
                // syllables in the middle.
                val syllables = transliteration.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                syllables.size to syllables.iterator()
            } else {
                0 to arrayOf<String>().iterator()
            }

            word.marqueeCharacters.forEach { ch ->
                val strValue = ch.character.toString()

                val bounds = Rect()
                // Highlighted words are measured in bold, so their widths and wrapping match bold
                // drawing.
                if (word.isHighlighted()) {
                    hanziPaint?.typeface = Typeface.create(typeface!!, Typeface.BOLD)
                } else {
                    hanziPaint?.typeface = Typeface.create(typeface!!, Typeface.NORMAL)
                }
                hanziPaint?.getTextBounds(strValue, 0, 1, bounds)
                hanziPaint?.getTextWidths(strValue, 0, 1, buf)

                // transliteration
                val pinyinBounds = Rect()
                // Characters past the last syllable get null pinyin and an empty pinyinBounds.
                if (pinyinItr.hasNext()) {
                    val value = pinyinItr.next()
                    if (value != null) {
                        pinyinPaint?.getTextBounds(value, 0, value.length, pinyinBounds)
                        ch.pinyin = value
                    }
                } else {
                    ch.pinyin = null
                }

                // Half of how far the pinyin plus a gap overruns the hanzi, e.g. (50 - 30 + 6) / 2
                // = 13 px on each side.
                val overhang = max(0, pinyinBounds.width() - bounds.width() + adjustedSpaceWidth) / 2
                pos.x += overhang

                // Line breaks
                var startsNewLine =
                    (strValue == "\n" && !isFirstWord)

                // Punctuation may reach into the right margin before it wraps

                if (!startsNewLine) {
                    if ("\"\u201d,\uff0c.\u3002\u2026\uff1a\uff1b".contains(strValue)) {
                        startsNewLine = pos.x + bounds.right > parentWidth;
                    } else {
                        // Other characters must fit, with both overhangs, inside the right margin.
                        startsNewLine = pos.x + bounds.right + overhang * 2 > parentWidth - horizontalSpacing;
                    }
                }

                // A newline character starts a new line unless it is the very first character laid
                // out.
                if (startsNewLine) {
                    lineCount += 1
                    pos.x = horizontalSpacing + overhang
                    pos.y += lineHeight
                    lineNum += 1
                }

                ch.position = Point(pos)
                val bounds2 = Rect(bounds)
                bounds2.offset(pos.x, pos.y)
                ch.bounds = bounds2
                ch.pinyinBounds = pinyinBounds
                ch.slot = Rect( // Can be used as the slot for the pinyin position when labeling for some calculations
                    pos.x - overhang,
                    pos.y - lineHeight * 3 / 4,
                    pos.x + buf[0].toInt() + 2 * overhang,
                    pos.y + lineHeight / 4)
                ch.lineIndex = lineNum

                ch.startsLine = startsNewLine || isFirstWord

                // Newlines take no width; spaces advance by spaceWidth instead of their glyph
                // width.
                if (strValue != "\n") {
                    if (ch.character == ' ') {
                        pos.x += spaceWidth + overhang
                    } else {
                        pos.x += (buf[0] + overhang).toInt()
                    }
                }

                isFirstWord = false
            }

            layoutPinyinPositions(word, syllableCount, parentWidth, adjustedSpaceWidth)
        }

    }

    /**
     * Rebuilds only the hanzi paints; the pinyin paint is kept.
     */
    fun setFont(fontFamily: FontFamily) {
        val ctx: Context? = context ?: return
        val typeFace = fontFamily.typeface(ctx!!, AppPrefs.useTcHanzi(ctx))
        loadPaints(ctx, typeFace)
        computeLineHeight()
        relayoutWords(lastWidth);
        bindChildViews()
        requestLayout()
    }

    fun setHanziSize(size: Float) {
        hanziSize = size
        hanziPaint?.textSize = size
        silentPaint?.textSize = size
        refreshLayout()
    }

    fun setPinyinSize(size: Float) {
        pinyinSize = size
        applyPinyinSize(size, transliterationMode)
        refreshLayout()
    }

    fun setTransliterationMode(transliterationMode: TransliterationMode) {
        this.transliterationMode = transliterationMode
        setupTransliterationPaint(context)
        applyPinyinSize(pinyinSize, transliterationMode)
        refreshLayout()
    }

    /**
     * The locale reaches the paints only through setFont, which rebuilds them with createPaint.
     */
    fun setUseTcHanzi(use: Boolean) {
        useTcHanzi = use
        val textLocale = if (useTcHanzi) Locale.TRADITIONAL_CHINESE else Locale.SIMPLIFIED_CHINESE
        if (hanziPaint?.textLocale !== textLocale) {
            val font = AppPrefs.fontFamily(context)
            setFont(font)
        }
    }

    /**
     * Both specs are ignored: width is the parent's measured width, and height is exactly
     * lineCount line heights. Words are relaid out here only when that width changes.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = (parent as View).measuredWidth
        if (width != lastWidth) {
            lineCount = 1
            relayoutWords(width)
            lastWidth = width
            cachedEstimatedHeight = estimatedHeight
        }
        val wSpec = makeMeasureSpec(width, MeasureSpec.EXACTLY)
        val hSpec = makeMeasureSpec(estimatedHeight, MeasureSpec.EXACTLY)

        marqueeTextView?.measure(wSpec, hSpec)
        marqueePinyinView?.measure(wSpec, hSpec)

        setMeasuredDimension(wSpec, hSpec)
    }

    /**
     * A null list keeps the last computed positions on the characters, because relayoutWords skips
     * null words.
     */
    fun setupWithMarqueeWords(marqueeWords: List<MarqueeWord>?) {
        this.marqueeWords = marqueeWords
        relayoutWords(lastWidth)
        bindChildViews()
        requestLayout()
    }

    companion object {
        const val DEFAULT_MAX_LINES = 8
    }
}
