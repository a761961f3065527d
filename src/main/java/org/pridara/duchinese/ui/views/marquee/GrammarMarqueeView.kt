package org.pridara.duchinese.ui.views.marquee

import android.content.Context
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import app.content2.DeviceUtils
import app.content2.FontProvider
import app.content2.Logger2
import app.content2.PinyinConverter
import org.pridara.duchinese.R
import org.pridara.duchinese.models.AppPreferences
import org.pridara.duchinese.models.marquee.BaseMarqueeWord
import org.pridara.duchinese.util.ChineseFont
import java.util.Locale
import kotlin.math.max

// Lays out marquee words with their transliteration above the hanzi
class GrammarMarqueeView : FrameLayout {
    private val horizontalSpacing = resources.getDimension(R.dimen.marquee_margin_left).toInt()
    private val verticalSpacing = resources.getDimension(R.dimen.marquee_bottom_margin).toInt()
    private val lineSpacing = resources.getDimension(R.dimen.marquee_text_top_padding)
    private val pinyinVerticalSpacing = resources.getDimension(R.dimen.marquee_pinyin_offset)

    private var lineCount = 1
    private val transliterator = PinyinConverter()

    private var lineHeight: Int = 0 // top to top
    private var lastWidth: Int = 0
    private var cachedEstimatedHeight: Int = 0

    private var marqueeWords: List<BaseMarqueeWord>? = null

    private var marqueeTextView: MarqueeTextView? = null
    private var marqueePinyinView: MarqueePinyinView? = null

    private var hanziPaint: Paint? = null
    private var typeface: Typeface? = null
    private var silentPaint: Paint? = null
    private var pinyinPaint: Paint? = null

    /**
     * Rebuilds only the hanzi paints; the pinyin paint is kept.
     */
    var font: ChineseFont = AppPreferences.getCharacterSet(context)
        set(value) {
            field = value
            setFont(value)
        }

    /**
     * The locale reaches the paints only through setFont, which rebuilds them with createPaint.
     */
    var useTcHanzi = false
        set(value) {
            field = value
            val textLocale = if (value) Locale.TRADITIONAL_CHINESE else Locale.SIMPLIFIED_CHINESE
            if (hanziPaint?.textLocale !== textLocale) {
                setFont(font)
            }
        }

    var transliterationMode = TransliterationMode.TRANSLITERATION_MODE_PINYIN
        set(value) {
            field = value
            setupTransliterationPaint(context)
            applyPinyinSize(pinyinSize, value)
            refreshLayout()
        }

    var hanziSize = 0f
        set(value) {
            field = value
            hanziPaint?.textSize = value
            silentPaint?.textSize = value
            refreshLayout()
        }

    var pinyinSize = 0f
        set(value) {
            field = value
            applyPinyinSize(value, transliterationMode)
            refreshLayout()
        }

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
        val typedArray = resources.obtainTypedArray(R.array.marquee_hanzi_sizes)
        val size = typedArray.getDimension(index, -1f)
        typedArray.recycle()
        return size
    }

    private fun loadPinyinSize(index: Int): Float {
        val typedArray = resources.obtainTypedArray(R.array.marquee_pinyin_sizes)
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
        marqueeTextView = findViewById(R.id.textView)
        marqueePinyinView = findViewById(R.id.pinyinView)
        marqueeTextView?.setMarqueeWords(marqueeWords)
        hanziPaint?.let { marqueeTextView?.setTextPaint(it) }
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
     * transliterationMode is set.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        Logger2.log("GrammarMarqueeView", "-> : constructor")
        hanziSize = loadHanziSize(AppPreferences.getFontSize(context))
        pinyinSize = loadPinyinSize(AppPreferences.getSecondaryFontSize(context))
        loadPaints(context, font.loadTypeface(context, AppPreferences.requireInstance().isHskEnabled()))
        setupTransliterationPaint(context)
        computeLineHeight()
    }

    /**
     * The new paint uses the plain pinyinSize; the transliterationMode setter applies the
     * tone-mark enlargement afterwards.
     */
    private fun setupTransliterationPaint(context: Context) {
        val typeface: Typeface = when (transliterationMode) {
            TransliterationMode.TRANSLITERATION_MODE_TONE_MARKS -> FontProvider.loadMonoFont(context)
            TransliterationMode.TRANSLITERATION_MODE_BOPOMOFO -> FontProvider.loadBopomofoFont(context)
            TransliterationMode.TRANSLITERATION_MODE_PINYIN -> FontProvider.loadRegularFont(context)
        }
        pinyinPaint = createPaint(typeface, pinyinSize, ContextCompat.getColor(context, R.color.document_offset))
    }

    private fun loadPaints(context: Context, typeface: Typeface?) {
        this.typeface = typeface
        val darkMode = DeviceUtils.isDarkMode(context)
        hanziPaint = createPaint(typeface, hanziSize, ContextCompat.getColor(context,
            if (darkMode) R.color.light_gray else R.color.dark_text))
        silentPaint = createPaint(typeface, hanziSize, ContextCompat.getColor(context,
            if (darkMode) R.color.dark_gray else R.color.silent_text))
    }

    /**
     * Truncated to whole pixels, e.g. 40 + 20 + 4 + 6 gives 70.
     */
    private fun computeLineHeight() {
        lineHeight = (hanziSize + pinyinSize + pinyinVerticalSpacing + lineSpacing).toInt()
    }

    /**
     * Places each reading of one word above its segments, row by row. A row is packed as a run
     * when its readings are wider than its slots or some segments have no reading; otherwise each
     * reading is centred over its segment. Both are clamped between rightExtent and the right
     * margin.
     */
    private fun layoutPinyinPositions(word: BaseMarqueeWord, syllableCount: Int, parentWidth: Int, spaceWidth: Int) {
        if (syllableCount == 0) {
            return
        }

        val fm = pinyinPaint!!.fontMetrics
        val segments = word.segments
        val wordReading = word.segmentReading ?: ""

        // totalWidth sums the reading widths of the current row, with spaces between them
        var totalWidth = -spaceWidth.toDouble()
        // usedWidth sums the slot widths of the current row
        var usedWidth = 0.0
        // rightExtent is the lowest x at which the next reading may start
        var rightExtent = 0.0
        // rowStart is the index of the first segment of the current row
        var rowStart = 0

        segments.forEachIndexed { cix, ch ->
            // Only segments that have a reading add to totalWidth
            if (syllableCount > cix) {
                // Starting at minus one space gives n widths with n - 1 gaps, e.g. widths 30 and
                // 40 with space 6 sum to 76.
                totalWidth += ch.readingBounds.width() + spaceWidth
            }

            usedWidth += ch.lineBounds.width()

            var isLineBreak = true
            var forceReset = false
            if (segments.size > cix + 1) {
                val nextCh = segments[cix + 1]
                val isAdjacentLineBreak = ch.lineIndex != nextCh.lineIndex
                isLineBreak = isAdjacentLineBreak || forceReset
                forceReset = isAdjacentLineBreak

                // When the reading ends in an apostrophe and r, the row closes after the
                // second-to-last syllable, so the last syllable sits in a row of its own.
                if (wordReading.length > 2 && (wordReading.substring(wordReading.length - 2) == "'r" || wordReading.substring(wordReading.length - 2) == "\u2018r")) {
                    if (cix == syllableCount - 2) {
                        isLineBreak = true
                    }
                }
            }

            if (isLineBreak) {
                var maxStartX = 0.0
                // Half the excess on each side, e.g. readings 100 wide over slots 80 wide shift
                // the run 10 px left.
                val extraFromOverhang = (totalWidth - usedWidth) * 0.5
                val shouldLabel = extraFromOverhang > 0 || syllableCount < segments.size
                var currentXOffset = 0.0
                (rowStart until Math.min(cix + 1, syllableCount)).forEach { ix2 ->
                    val ch2 = segments[ix2]

                    if (ix2 == rowStart) {
                        rightExtent = Math.max(rightExtent, (horizontalSpacing - ch2.readingBounds.left).toDouble())
                        // Highest start x that keeps the whole run inside the right margin, e.g.
                        // 1000 - 16 - 0 - 100 gives 884.
                        maxStartX = (parentWidth - horizontalSpacing - ch2.readingBounds.left) - totalWidth

                        currentXOffset = Math.max(Math.min((ch2.lineBounds.left - ch2.readingBounds.left) - extraFromOverhang, maxStartX), rightExtent)
                    }

                    val pos = ch2.position

                    // Readings sit above the hanzi baseline by the hanzi size plus spacing;
                    // fontMetrics.ascent is negative, so tone-mark mode moves them down by half
                    // the ascent.
                    var currentYOffset: Double = (pos.y - hanziSize - pinyinVerticalSpacing).toDouble()
                    if (transliterationMode == TransliterationMode.TRANSLITERATION_MODE_TONE_MARKS) {
                        currentYOffset -= 0.5 * fm.ascent
                    }
                    if (shouldLabel) {
                        ch2.readingPosition = Point(currentXOffset.toInt(), currentYOffset.toInt())
                        currentXOffset += ch2.readingBounds.width() + spaceWidth
                        rightExtent = currentXOffset
                    } else {
                        val newX = (Math.max(Math.min(ch2.glyphBounds.left - ch2.readingBounds.left + 0.5 * ch2.glyphBounds.width() - 0.5 * ch2.readingBounds.width(), maxStartX), rightExtent))
                        ch2.readingPosition = Point(newX.toInt(), currentYOffset.toInt())
                        rightExtent = newX + ch2.readingBounds.width() + spaceWidth
                    }
                }
                // When the next segment is on another line, the next row may start again from
                // the left edge.
                rightExtent = if (forceReset) 0.0 else rightExtent
                totalWidth = -spaceWidth.toDouble()
                rowStart = cix + 1
                usedWidth = 0.0
            }
        }
    }

    /**
     * Gives every segment its position, glyphBounds, readingBounds, lineBounds, lineIndex and
     * startsNewLine, and adds one to lineCount per wrap. typeface must be set, or the !! below
     * throws.
     */
    private fun layoutCharacters(parentWidth: Int) {
        // It sets up word and bounding boxes for individual segments

        val pos = Point(horizontalSpacing, (hanziSize + pinyinSize + verticalSpacing).toInt())
        val buf = FloatArray(1)
        hanziPaint?.getTextWidths("\u3000", buf)
        // Segments that are spaces advance by half an ideographic space; reading gaps are three
        // quarters of a reading space.
        val spaceWidth = (0.5 * buf[0]).toInt()
        pinyinPaint?.getTextWidths(" ", buf)
        val adjustedSpaceWidth = (0.75 * buf[0]).toInt()

        var lineNum = 0
        var isFirstWord = true

        marqueeWords?.forEach { word ->

            val (syllableCount, pinyinItr) = if (word.hasKanjiInText && !word.isRomanized) {
                var transliteration = word.segmentReading ?: ""
                transliteration = when (transliterationMode) {
                    TransliterationMode.TRANSLITERATION_MODE_TONE_MARKS -> transliterator.convertToneMarks(transliteration)
                    TransliterationMode.TRANSLITERATION_MODE_BOPOMOFO -> transliterator.convertSentence(transliteration)
                    else -> transliteration
                }

                // Trailing empty entries are dropped, but doubled spaces still yield empty
                // syllables in the middle.
                val syllables = transliteration.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                syllables.size to syllables.iterator()
            } else {
                0 to arrayOf<String>().iterator()
            }
            // Every example word shows its reading, so the pinyin view draws it.
            word.isPinned = true

            word.segments.forEach { ch ->
                val strValue = ch.text ?: ""

                val bounds = Rect()
                // Highlighted words are measured in bold, so their widths and wrapping match bold
                // drawing.
                if (word.isHighlighted) {
                    hanziPaint?.typeface = Typeface.create(typeface!!, Typeface.BOLD)
                } else {
                    hanziPaint?.typeface = Typeface.create(typeface!!, Typeface.NORMAL)
                }
                hanziPaint?.getTextBounds(strValue, 0, strValue.length, bounds)
                val width = hanziPaint?.measureText(strValue) ?: 0f

                // transliteration
                val pinyinBounds = Rect()
                // Segments past the last syllable get a null reading and an empty readingBounds.
                if (pinyinItr.hasNext()) {
                    val value = pinyinItr.next()
                    pinyinPaint?.getTextBounds(value, 0, value.length, pinyinBounds)
                    ch.reading = value
                } else {
                    ch.reading = null
                }

                // Half of how far the reading plus a gap overruns the hanzi, e.g. (50 - 30 + 6) / 2
                // = 13 px on each side.
                val overhang = max(0, pinyinBounds.width() - bounds.width() + adjustedSpaceWidth) / 2
                pos.x += overhang

                // Line breaks
                var startsNewLine = (strValue == "\n" && !isFirstWord)

                // Punctuation may reach into the right margin before it wraps
                if (!startsNewLine) {
                    startsNewLine = if ("\"\u201d,\uff0c.\u3002\u2026\uff1a\uff1b".contains(strValue)) {
                        pos.x + bounds.right > parentWidth
                    } else {
                        // Other segments must fit, with both overhangs, inside the right margin.
                        pos.x + bounds.right + overhang * 2 > parentWidth - horizontalSpacing
                    }
                }

                // A newline segment starts a new line unless it is the very first one laid out.
                if (startsNewLine) {
                    lineCount += 1
                    pos.x = horizontalSpacing + overhang
                    pos.y += lineHeight
                    lineNum += 1
                }

                ch.position = Point(pos)
                val bounds2 = Rect(bounds)
                bounds2.offset(pos.x, pos.y)
                ch.glyphBounds = bounds2
                ch.readingBounds = pinyinBounds
                ch.lineBounds = Rect( // Can be used as the slot for the reading position when labeling for some calculations
                    pos.x - overhang,
                    pos.y - lineHeight * 3 / 4,
                    pos.x + width.toInt() + 2 * overhang,
                    pos.y + lineHeight / 4)
                ch.lineIndex = lineNum

                ch.startsNewLine = startsNewLine || isFirstWord

                // Newlines take no width; spaces advance by spaceWidth instead of their glyph
                // width.
                if (strValue != "\n") {
                    if (strValue == " ") {
                        pos.x += spaceWidth + overhang
                    } else {
                        pos.x += (width + overhang).toInt()
                    }
                }

                isFirstWord = false
            }

            layoutPinyinPositions(word, syllableCount, parentWidth, adjustedSpaceWidth)
        }
    }

    // The font property's setter is setFont on the JVM too.
    @JvmName("applyFont")
    private fun setFont(fontFamily: ChineseFont) {
        val ctx: Context = context ?: return
        val typeFace = fontFamily.loadTypeface(ctx, AppPreferences.requireInstance().isHskEnabled())
        loadPaints(ctx, typeFace)
        computeLineHeight()
        relayoutWords(lastWidth)
        bindChildViews()
        requestLayout()
    }

    /**
     * The height spec is ignored: width is the size given by the width spec, and height is exactly
     * lineCount line heights. Words are relaid out here only when that width changes.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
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
     * A null list keeps the last computed positions on the segments, because relayoutWords skips
     * null words.
     */
    fun setupWithMarqueeWords(marqueeWords: List<BaseMarqueeWord>?) {
        this.marqueeWords = marqueeWords
        relayoutWords(lastWidth)
        bindChildViews()
        requestLayout()
    }

    companion object {
        const val DEFAULT_MAX_LINES = 8
    }
}
