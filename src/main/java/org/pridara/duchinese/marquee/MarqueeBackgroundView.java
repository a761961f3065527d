/*
 * Paints a white background, then draws a highlight box behind each highlighted glyph of the
 * sentences in the current range. Glyphs that follow each other on a line join into one bar, with
 * rounded caps of radius 8 at its ends. Nothing but white is drawn until the view, lines, paint
 * and font metrics have all been supplied through the setters.
 */
package org.pridara.duchinese.marquee;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import org.pridara.duchinese.util.SentenceRange;

/**
 * Its sole role is to draw highlights
 */
public class MarqueeBackgroundView extends View {
  private MarqueeView marqueeView;
  private Paint.FontMetricsInt hanziMetrics;
  private List<MarqueeEntry> marqueeLines;
  private Paint paint;
  /**
   * The default range 0..0 covers no sentences, so no highlight is drawn until a range is set.
   */
  private SentenceRange sentenceRange = new SentenceRange(0, 0);
  private RectF highlightRect;

  public MarqueeBackgroundView(Context context, AttributeSet attributeset) {
    super(context, attributeset);
    setWillNotDraw(false);
  }

  private void computeHighlightRect() {
    // The rect is 16 px wide, twice the corner radius, and spans ascent to descent; drawn at an
    // offset of -8, half of it extends past the edge as a rounded cap.
    highlightRect = new RectF(0, 0, 16,
        hanziMetrics.descent - hanziMetrics.ascent);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawRGB(255, 255, 255);

    if (marqueeView == null || marqueeLines == null || paint == null || hanziMetrics == null) {
      return;
    }

    if (highlightRect == null) {
      // Built once, on the first draw that has metrics, and reused after that.
      computeHighlightRect();
    }

    boolean firstGlyph = true;
    int pageWidth = marqueeView.getPageWidth();
    // xMax carries the right edge of the previous highlighted glyph, which lets the next glyph on
    // the same line join onto it.
    int xMax = Integer.MAX_VALUE;
    for (int sentenceIndex = sentenceRange.start; sentenceIndex < sentenceRange.end; sentenceIndex++) {
      MarqueeEntry entry = this.marqueeLines.get(sentenceIndex);

      for (MarqueeGlyph glyph : entry.glyphs) {
        if (!glyph.isHighlighted()) continue;
        // Each segment is joined to the end of the previous one on the same line, forming one
        // connected box.
        if (glyph.startsLine) xMax = Integer.MAX_VALUE;
        // If the previous glyph ended at 140 and this one starts at 150, xMin is 140 and the gap
        // is filled. After a line start xMax is MAX_VALUE, so xMin is the glyph's own x.
        int xMin = Math.min(xMax, glyph.position.x);

        // A glyph without a bitmap has width 0 but still moves xMax to its x.
        int width = glyph.bitmap != null ? glyph.bitmap.getWidth() : 0;
        xMax = glyph.position.x + width;

        int y = glyph.baseline.y;
        // The ascent is negative, so yMin lies above the baseline and the box spans the full glyph
        // height.
        int yMin = y + hanziMetrics.ascent;
        int yMax = y + hanziMetrics.descent;
        canvas.drawRect(xMin, yMin, xMax, yMax, paint);

        // Left edge: draw the first piece of the round rect
        canvas.save();
        canvas.translate(xMin - 8, yMin);
        // A left cap is drawn only at the first highlighted glyph or at a line start; joins inside
        // a run stay square.
        if (glyph.startsLine || firstGlyph) {
          canvas.drawRoundRect(highlightRect, 8, 8, paint);
        }

        // Right edge: skip the cap where it would cross the end of the entry's page.
        if (xMax + 8 <= (entry.page + 1) * pageWidth) {
          // Moving by the box width centres the second cap on the right edge xMax.
          canvas.translate(xMax - xMin, 0);
          canvas.drawRoundRect(highlightRect, 8, 8, paint);
        }
        canvas.restore();
        firstGlyph = false;
      }
    }
  }

  public void setHanziPaint(Paint paint) {
    // Only the metrics are kept; the paint itself is not stored.
    hanziMetrics = paint.getFontMetricsInt();
  }

  public void setMarqueeView(MarqueeView marqueeView) {
    this.marqueeView = marqueeView;
  }

  public void setMarqueeWords(List<MarqueeEntry> marqueeWords) {
    this.marqueeLines = marqueeWords;
    invalidate();
  }

  public void setPaint(Paint paint) {
    this.paint = paint;
  }

  public void setSentenceRange(SentenceRange range) {
    // Invalidates only when the range actually changes, avoiding needless redraws.
    if (!range.isSameAs(sentenceRange)) {
      this.sentenceRange = range;
      invalidate();
    }
  }
}
