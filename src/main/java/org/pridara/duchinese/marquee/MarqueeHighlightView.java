/*
 * Highlights the selected marquee word by painting its glyph bitmaps over the text. The new word
 * pulses in over 100 ms while the previous one fades out over 150 ms. Indexes refer to the list
 * passed to setMarqueeWords. setHighlightIndex records the switch time and queues the old index as
 * a fading highlight. onDraw re-posts itself about every 17 ms while any pulse or fade is running.
 */
package org.pridara.duchinese.marquee;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class MarqueeHighlightView extends View {
  /**
   * An index that stopped being highlighted, and the millisecond time its fade began.
   */
  private static class FadingHighlight {
    public int index;
    public int startTime;

    public FadingHighlight(int index) {
      this.index = index;
      // Milliseconds from nanoTime, cut to int; only differences between such values are used.
      this.startTime = (int) (System.nanoTime() / 1000 / 1000);
    }
  }

  private static final int FADE_DURATION_MS = 150;
  private static final int PULSE_DURATION_MS = 100;

  private int highlightIndex = -1;
  private int highlightStartTime;
  private List<MarqueeEntry> words;
  private List<FadingHighlight> fadingHighlights = new ArrayList<>();
  private Paint highlightPaint = new Paint();

  public MarqueeHighlightView(Context context, AttributeSet attrs) {
    super(context, attrs);

    setWillNotDraw(false);
  }

  private void drawGlyphs(Canvas canvas, List<MarqueeGlyph> glyphs, Paint paint) {
    for (MarqueeGlyph glyph : glyphs) {
      if (glyph.bitmap != null) {
        Point pos = glyph.bitmapPosition;
        canvas.drawBitmap(glyph.bitmap, pos.x, pos.y, paint);
      }
    }
  }

  private boolean drawFadingHighlights(Canvas canvas) {
    boolean stillDrawing = false;

    ListIterator<FadingHighlight> it = fadingHighlights.listIterator();
    while (it.hasNext()) {
      FadingHighlight fadingHighlight = it.next();
      // The index must still be valid in words; setMarqueeWords empties this list whenever words
      // change.
      MarqueeEntry entry = words.get(fadingHighlight.index);
      int ms = (int) (System.nanoTime() / 1000 / 1000);
      int timeElapsed = ms - fadingHighlight.startTime;
      if (timeElapsed <= FADE_DURATION_MS) {
        stillDrawing |= true;
        // Alpha falls linearly: 75 ms in gives 255 - 75*255/150 = 128. Past 150 ms the entry is
        // removed instead.
        int alpha = 255 - (timeElapsed * 255 / FADE_DURATION_MS);

        highlightPaint.setAlpha(alpha);
        drawGlyphs(canvas, entry.glyphs, highlightPaint);
      } else {
        it.remove();
      }
    }

    return stillDrawing;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    boolean stillDrawing = false;

    // Fading highlights are drawn only inside this branch, so they stop showing while no word is
    // highlighted.
    if (words != null && highlightIndex != -1) {
      MarqueeEntry entry = words.get(highlightIndex);

      int ms = (int) (System.nanoTime() / 1000 / 1000);
      int timeElapsed = ms - highlightStartTime;
      // After the pulse the glyphs are drawn with a null paint, at full opacity.
      if (timeElapsed >= PULSE_DURATION_MS) {
        drawGlyphs(canvas, entry.glyphs, null);
      } else {
        stillDrawing |= true;

        // Rises linearly: 50 ms in gives 50*255/100 = 127.
        int alpha = timeElapsed * 255 / PULSE_DURATION_MS;
        highlightPaint.setAlpha(alpha);
        drawGlyphs(canvas, entry.glyphs, highlightPaint);
      }

      stillDrawing |= drawFadingHighlights(canvas);
    }

    if (stillDrawing) {
      // About one frame at 60 Hz; redrawing stops once nothing is animating.
      postInvalidateDelayed(17);
    }
  }

  public void setHighlightIndex(int highlightIndex) {
    if (highlightIndex == this.highlightIndex) {
      return;
    }

    // The old word fades only while the view is visible; otherwise it disappears at once.
    if (this.highlightIndex != -1 && getVisibility() == VISIBLE) {
      this.fadingHighlights.add(new FadingHighlight(this.highlightIndex));
    }

    this.highlightStartTime = (int) (System.nanoTime() / 1000 / 1000);
    this.highlightIndex = highlightIndex;
    invalidate();
  }

  public void setMarqueeWords(List<MarqueeEntry> words) {
    this.words = words;
    fadingHighlights.clear();
    // A highlight past the end of the new list drops to -1, so onDraw does not index out of range.
    if (words != null && highlightIndex >= words.size()) {
      highlightIndex = -1;
    }
    invalidate();
  }
}
