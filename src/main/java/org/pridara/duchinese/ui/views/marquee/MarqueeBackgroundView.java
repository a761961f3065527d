/*
 * Paints rounded highlight bars behind the words of the current sentence range. The marquee view
 * supplies the page width, the word list supplies segments with positions and glyph bounds, and
 * the hanzi paint fixes each bar's vertical extent. Each visible segment gets a rectangle, a
 * rounded cap on its left when it starts a line or is the first segment drawn, and a rounded cap
 * on its right unless that cap would cross the edge of the word's page.
 */
package org.pridara.duchinese.ui.views.marquee;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import textlayout.LexicalPart;

import java.util.List;

import org.pridara.duchinese.models.marquee.BaseMarqueeWord;
import org.pridara.duchinese.util.Range;

public class MarqueeBackgroundView extends View {
  public MarqueeBackgroundView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWillNotDraw(false);
    if (Build.VERSION.SDK_INT >= 29) {
      setForceDarkAllowed(false);
    }

    cornerRadius = dpToPx(context, 4);
  }

  public void setMarqueeView(MarqueeView marqueeView) {
    this.marqueeView = marqueeView;
  }

  public void setPaint(Paint paint) {
    this.paint = paint;
  }

  public void setHanziPaint(Paint hanziPaint) {
    // Bars run from 0.92 of the text size above the baseline to 0.18 below; a text size of 50
    // gives top -46 and bottom 9, a height of 55.
    hanziTop = (int)(-hanziPaint.getTextSize() * 0.92);
    hanziBottom = (int)(hanziPaint.getTextSize() * .18);
    updateCornerRect();
  }

  public void setMarqueeWords(List<BaseMarqueeWord> marqueeWords) {
    words = marqueeWords;
    invalidate();
  }

  @Override
  public void setBackgroundColor(int color) {
    backgroundColor = color;
  }

  public void setSentenceRange(Range range) {
    // Redraws only when the range actually changes; the argument must not be null, since equals is
    // called on it.
    if (!range.equals(sentenceRange)) {
      sentenceRange = range;
      invalidate();
    }
  }

  private void updateCornerRect() {
    // The cap rectangle is two radii wide and one bar tall; it is later placed starting one radius
    // before a bar edge, so it is centred on that edge.
    cornerRect = new RectF(0,0, cornerRadius*2, hanziBottom-hanziTop);
  }

  private int dpToPx(Context context, int dp) {
    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        context.getResources().getDisplayMetrics());
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(backgroundColor);

    // Until marquee view, words and paint are all set, only the background colour is drawn.
    if (marqueeView != null && words != null && paint != null) {
      if (cornerRect == null) {
        updateCornerRect();
      }

      int pageWidth = marqueeView.getPageWidth();
      boolean firstSegment = true;
      // right carries over between segments on the same line, so left = min(previous right, x)
      // closes any gap between neighbouring segments; it is reset at each line start so a new line
      // begins at its own x.
      int right = Integer.MAX_VALUE;
      for (int i = sentenceRange.start; i < sentenceRange.end; ++i) {
        BaseMarqueeWord word = words.get(i);
        for (LexicalPart segment : word.getSegments()) {
          if (!segment.isVisible()) {
            continue;
          }
          if (segment.startsNewLine) {
            right = Integer.MAX_VALUE;
          }
          int left = Math.min(right, segment.position.x);
          right = (segment.hanziBitmap != null ? segment.hanziBitmap.getWidth() : 0) +
            segment.glyphBounds.left;
          int top = hanziTop + segment.position.y;
          int bottom = hanziBottom + segment.position.y;
          canvas.drawRect(left, top, right, bottom, paint);
          canvas.save();
          canvas.translate(left - cornerRadius, top);
          if (segment.startsNewLine || firstSegment) {
            canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
          }
          // The right cap is drawn only if it stays within the word's page, which ends at (rank +
          // 1) * pageWidth; with pageWidth 1000, rank 0, right 995 and radius 8, 1003 exceeds
          // 1000, so no cap is drawn.
          if (right + cornerRadius <= (word.getRank() + 1) * pageWidth) {
            canvas.translate(right - left, 0);
            canvas.drawRoundRect(cornerRect, cornerRadius, cornerRadius, paint);
          }
          canvas.restore();
          firstSegment = false;
        }
      }
    }
  }

  private MarqueeView marqueeView;
  private Range sentenceRange = new Range(0, 0);
  private Paint paint;
  private RectF cornerRect;
  private List<BaseMarqueeWord> words;
  private int hanziTop;
  private int hanziBottom;
  private int backgroundColor;
  private final int cornerRadius;
}
