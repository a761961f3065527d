/*
 * Draws the highlight box behind each segment of a marquee word on a Canvas, and can draw the
 * segment text over it. drawWord walks the segments in order and sizes each box from its text
 * bounds and the text paint's size. It rounds only the outer ends, so that the boxes of a word
 * split across lines read as one joined shape per line.
 */
package org.pridara.duchinese.ui.views.marquee

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import org.pridara.duchinese.models.marquee.BaseMarqueeWord

object MarqueeWordPainter {

    // Offsets from the text baseline to the top and bottom of the highlight box.
    private fun verticalOffsets(paint: Paint?): Pair<Int, Int> {
        // Without a text paint the box has zero height. With a 40px text size, top is -36 (-36.8
        // truncated toward zero) and bottom is 7.
        if (paint == null) return Pair(0, 0)
        val top = (-paint.textSize * 0.92).toInt()
        val bottom = (paint.textSize * 0.18).toInt()
        return Pair(top, bottom)
    }

    fun drawWord(c: Canvas, marqueeWord: BaseMarqueeWord, paint: Paint,
                 textPaint: Paint?, cornerRadius: Float, drawText: Boolean,
                 textColorId: Int? = null) {
        val items = marqueeWord.segments
        if (items.isEmpty()) return
        val (yTop, yBottom) = verticalOffsets(textPaint)
        // Starts at a value no segment has, so the first segment always counts as starting a line.
        var y = Int.MIN_VALUE
        for (i in items.indices) {
            val e = items[i]
            val text = e.text
            val newLine = e.position!!.y != y
            y = e.position!!.y
            val rect = MarqueeView.getTextBounds(textPaint, text)
            val lastSeg: Boolean
            // A segment ends its line when the next segment has a different lineIndex, and the
            // final segment always ends one.
            if (items.size > i + 1) {
                lastSeg = i == items.size - 1 || items[i + 1].lineIndex != e.lineIndex
            } else {
                lastSeg = items.size == 1 || i == items.size - 1
            }
            val l = e.position!!.x.toFloat()
            val w = rect.width()
            val top = (e.position!!.y + yTop).toFloat()
            val bottom = (e.position!!.y + yBottom).toFloat()
            val path = Path()
            // Rounded corners only on the outer ends of a word that spans several segments.
            if (newLine) {
                var segmentWidth = rect.width().toFloat()
                // Android corner radii come in x,y pairs in the order top-left, top-right,
                // bottom-right, bottom-left.
                val radii: FloatArray
                if (lastSeg) {
                    radii = FloatArray(8) { cornerRadius }
                    segmentWidth += e.glyphBounds!!.left
                } else {
                    radii = floatArrayOf(
                        cornerRadius, cornerRadius,
                        0f, 0f,
                        0f, 0f,
                        cornerRadius, cornerRadius
                    )
                    // Extends the box to the next segment's x, so that adjacent boxes touch.
                    segmentWidth = items[i + 1].position!!.x.toFloat()
                }
                path.addRoundRect(l, top, segmentWidth, bottom, radii, Path.Direction.CW)
            } else {
                if (lastSeg) {
                    path.addRoundRect(l, top, (e.glyphBounds!!.left + w).toFloat(), bottom,
                        floatArrayOf(
                            0f, 0f,
                            cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius,
                            0f, 0f
                        ), Path.Direction.CW)
                } else {
                    // A middle segment gets square corners on both sides.
                    path.addRect(l, top, items[i + 1].position!!.x.toFloat(), bottom, Path.Direction.CW)
                }
            }
            c.drawPath(path, paint)
            if (drawText) {
                // A copy of textPaint is recoloured, so the caller's paint keeps its color.
                // textColorId is applied directly as a color value, and textPaint must be non-null
                // whenever drawText is true.
                val p = if (textColorId != null) Paint(textPaint!!).also {
                    it.color = textColorId
                } else {
                    textPaint!!
                }
                c.drawText(e.text!!, e.position!!.x.toFloat(), e.position!!.y.toFloat(), p)
            }
        }
    }
}
