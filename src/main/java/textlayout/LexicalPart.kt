package textlayout

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect

/**
 * One character-sized part of a marquee word: its text and, where known, its reading. The reader's
 * layout (MarqueeView, GrammarMarqueeView) fills in where the part and its reading are drawn, and
 * the overlay views read those fields; Java code reads them as fields.
 */
class LexicalPart(
    @JvmField var text: String = "",
    @JvmField var reading: String? = null,
) {
    /** Baseline origin of the text, in the layout's coordinates. */
    lateinit var position: Point

    /** Where the reading is drawn, set only for parts whose reading is shown. */
    lateinit var readingPosition: Point

    /** Ink bounds of the text, offset to position. */
    lateinit var glyphBounds: Rect

    /** Ink bounds of the reading, at the origin. */
    lateinit var readingBounds: Rect

    /** The part's slot on its line, the area that takes touches. */
    lateinit var lineBounds: Rect

    @JvmField var lineIndex: Int = 0
    @JvmField var startsNewLine: Boolean = false

    /** The text drawn in the reader's three colours, cut to the ink bounds. */
    @JvmField var hanziBitmap: Bitmap? = null
    @JvmField var pinyinBitmap: Bitmap? = null
    @JvmField var transliterationBitmap: Bitmap? = null

    /** Laid out and not a line break. */
    fun isVisible(): Boolean = this::position.isInitialized && text != "\n"
}
