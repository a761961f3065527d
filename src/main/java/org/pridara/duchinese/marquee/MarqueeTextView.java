/*
 * Draws the marquee text one character at a time, each at the text position its glyph carries,
 * using the paint from setPaint.
 */
package org.pridara.duchinese.marquee;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class MarqueeTextView extends View {
  private List<MarqueeEntry> words;
  private Paint paint;

  public MarqueeTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWillNotDraw(false);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The paint must be set before words, since it is used without a null check.
    if (words != null) {
      for (MarqueeEntry entry : words) {
        for (MarqueeGlyph glyph : entry.glyphs) {
          // Characters are drawn singly because each glyph carries its own position.
          char[] c = new char[] { glyph.character };
          Rect bounds = new Rect();
          paint.getTextBounds(c, 0, 1, bounds);
          canvas.drawText(c, 0, 1, glyph.textPosition.x, glyph.textPosition.y, paint);
        }
      }
    }
  }

  public void setMarqueeWords(List<MarqueeEntry> words) {
    this.words = words;
    invalidate();
  }

  public void setPaint(Paint paint) {
    this.paint = paint;
  }
}
