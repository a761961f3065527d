/*
 * Highlights a sentence by redrawing the cached character bitmaps of every word inside each given
 * index range, on top of the other layers. The owner sets the word list and the ranges. Each range
 * is half-open: start is included and end is excluded.
 */
package org.pridara.duchinese.marquee;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.pridara.duchinese.models.json.MarqueeWord;

import utils.IndexRange;

public class MarqueeSentenceHighlightView extends View {
  private List<IndexRange> highlightIndexRanges = new ArrayList<>();
  private List<MarqueeWord> marqueeWords;

  public MarqueeSentenceHighlightView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWillNotDraw(false);
  }

  /**
   * Characters with a null bitmap are skipped. Each bitmap is drawn unscaled at the top-left
   * corner of its bounds.
   */
  private void drawCharacters(Canvas c, List<MarqueeCharacter> marqueeCharacters) {
    for (MarqueeCharacter mc : marqueeCharacters) {
      Bitmap bitmap = mc.bitmap;
      if (bitmap != null) {
        Rect bounds = mc.bounds;
        c.drawBitmap(bitmap, bounds.left, bounds.top, null);
      }
    }
  }

  @Override protected void onDraw(Canvas c) {
    for (IndexRange range : highlightIndexRanges) {
      // A range with start 2 and end 5 draws words 2, 3 and 4.
      for (int i = range.start; i < range.end; i++) {
        if (marqueeWords != null && i != -1) {
          MarqueeWord word = marqueeWords.get(i);
          drawCharacters(c, word.marqueeCharacters);
        }
      }
    }
  }

  public void setHighlightIndexRanges(List<IndexRange> range) {
    // The lists are compared by reference, so passing the same list instance again after changing
    // its contents does not trigger a redraw.
    if (range == highlightIndexRanges) return;

    highlightIndexRanges = range;
    invalidate();
  }

  public void setMarqueeWords(List<MarqueeWord> marqueeWords) {
    this.marqueeWords = marqueeWords;
    invalidate();
  }
}
